// Stand-in for the engine class XQueryExpression: only what this project calls.
package net.sf.saxon.query;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;

public class XQueryExpression {

    protected Expression expression;
    protected final QueryModule mainModule;
    private final boolean streaming;

    public XQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        this.expression = exp;
        this.mainModule = mainModule;
        this.streaming = streaming;
        this.executable = mainModule.getExecutable();
        this.stackFrameMap = mainModule.getConfiguration().makeSlotManager();
    }

    protected Executable executable;
    protected SlotManager stackFrameMap;

    public PackageData getPackageData() {
        return mainModule.getPackageData();
    }

    protected void processQuery(Outputter dest, XPathContext context) throws XPathException {
        expression.process(dest, context);
    }

    public boolean isUpdateQuery() {
        return false;
    }

    public Controller newController(DynamicQueryContext env) throws XPathException {
        Controller controller = new Controller(executable.getConfiguration(), executable);
        env.initializeController(controller);
        return controller;
    }

    /**
     * The dynamic environment is ignored here, so no context item or external variable values
     * reach the new context, unlike Saxon.
     */
    protected XPathContextMajor initialContext(DynamicQueryContext dynamicEnv, Controller controller) throws XPathException {
        return controller.newXPathContext();
    }

    public Set<MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    /**
     * This always throws in this stub, whereas Saxon can run a streamable query against the
     * source.
     */
    public void runStreamed(DynamicQueryContext dynamicEnv, Source source, Result result, Properties outputProperties)
            throws XPathException {
        throw new XPathException("Streamed evaluation of a query is done by the host engine");
    }

    /**
     * This stub only copies the given properties, with no validation and no defaults from the
     * query's own serialization declarations, unlike Saxon.
     */
    protected Properties validateOutputProperties(Controller controller, Properties outputProperties) {
        Properties properties = new Properties();
        if (outputProperties != null) {
            properties.putAll(outputProperties);
        }
        return properties;
    }

    protected void closeStreamIfNecessary(StreamResult result, boolean mustClose) throws XPathException {
        if (mustClose && result.getOutputStream() != null) {
            try {
                result.getOutputStream().close();
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }
}

package com.welromex.ee.optim;

import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * This class represents a query as a whole. It includes facilities for execution and optimization
 * of the query. The query may be either an XQuery query or an XPath expression.
 * <p>This is the EE implementation</p>
 */
public class XQueryExpressionEE extends XQueryExpression {

    private final boolean isUpdating;

    private Inversion inversion;

    /**
     * Create the compiled query
     *
     * @param exp        the expression comprising the query body
     * @param mainModule the "main module" comprising the query
     * @param streaming  true if the query is to be compiled for streaming
     * @throws XPathException if a static error is detected (note, this may be an error reported within the module, rather than
     *                        an error in creating the module within this method)
     */

    public XQueryExpressionEE(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        super(exp, mainModule, streaming);
        Configuration config = mainModule.getConfiguration();
        if (config.isLicensedFeature(4)) {
            PackageData pd = mainModule.getPackageData();
            // Replaces each StreamInstr whose prepareForStreaming returns a different expression
            // with that returned expression. The callback returns true only when such a
            // replacement was made.
            ExpressionTool.processExpressionTree(expression, null, (expr, result) -> {
                if (expr instanceof StreamInstr) {
                    Expression fallback = ((StreamInstr) expr).prepareForStreaming(pd);
                    if (fallback != expr) {
                        // The query body has no parent operand, so it is replaced through the
                        // field itself.
                        if (expr == expression) {
                            expression = fallback;
                        } else {
                            Expression parent = expr.getParentExpression();
                            // Operands are matched by identity, so every operand of the parent
                            // that holds this exact expression gets the replacement.
                            for (Operand o : parent.operands()) {
                                if (o.getChildExpression() == expr) {
                                    o.setChildExpression(fallback);
                                }
                            }
                        }
                        return true;
                    }
                }
                return false;
            });
        }

        // The focus check below reads the constructor argument exp. The streamability analysis
        // reads the field expression, which the walk above may already have replaced.
        if (streaming && config.isLicensedFeature(4)) {
            // A query that never uses the context item cannot consume the streamed input, so
            // streaming is refused at compile time.
            if (!ExpressionTool.dependsOnFocus(exp)) {
                throw new XPathException("Streaming is not possible because the query does not use the context item");
            }
            for (GlobalVariable gVar : mainModule.getModuleVariables()) {
                // Only variables that have a body are checked. Any global variable that depends on
                // the focus rules out streaming.
                if (gVar.getBody() != null && ExpressionTool.dependsOnFocus(gVar.getBody())) {
                    throw new XPathException("Streaming is not possible because a variable $" +
                                                     gVar.getObjectName().getDisplayName() + " depends on the context item");
                }
            }

            List<String> reasons = new ArrayList<>();
            // With no declared context item requirement, the analysis assumes any item type.
            ItemType contextItemType = AnyItemType.getInstance();
            GlobalContextRequirement req = mainModule.getExecutable().getGlobalContextRequirement();
            if (req != null) {
                contextItemType = req.getRequiredItemType();
            }
            ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(contextItemType, false, Posture.STRIDING);
            PostureAndSweep ps = Streamability.getStreamability(expression, contextInfo, reasons);
            // A roaming posture or a free-ranging sweep means the body is not streamable. Each
            // collected reason is appended with ". ", so reasons A and B give "Streaming is not
            // possible. A. B. ".
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                StringBuilder fsb = new StringBuilder(256);
                fsb.append("Streaming is not possible. ");
                for (String r : reasons) {
                    fsb.append(r);
                    fsb.append(". ");
                }
                throw new XPathException(fsb.toString(), "XTSE3430");
            }
            // This is the only place inversion is set, so it is non-null exactly when streaming
            // compilation passed every check above. runStreamed relies on that.
            inversion = Inversion.invertExpression(expression, false);
        }
        // The query counts as updating only if the module is updating and the final body is an
        // updating expression.
        isUpdating = mainModule.isUpdating() && expression.isUpdatingExpression();
    }

    /**
     * The pusher is built on the first processQuery call and reused by later calls.
     */
    PushEvaluator pusher = null;

    @Override
    protected void processQuery(Outputter dest, XPathContext context) throws XPathException {
        if (pusher == null) {
            pusher = expression.makeElaborator().elaborateForPush();
        }
        try {
            // The returned tail call must be dispatched to finish evaluation. Unchecked errors are
            // unwrapped so callers only see XPathException.
            TailCall tc = pusher.processLeavingTail(dest, context);
            Expression.dispatchTailCall(tc);
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    /**
     * Ask whether this query is an updating query.
     */

    @Override
    public boolean isUpdateQuery() {
        return isUpdating;
    }

    @Override
    public Controller newController(DynamicQueryContext env) throws XPathException {
        Controller controller = new Controller(executable.getConfiguration(), executable);
        // Updates need a mutable tree model. The model is switched before the dynamic context
        // initializes the controller.
        if (isUpdateQuery() && !controller.getModel().isMutable()) {
            controller.setModel(TreeModel.LINKED_TREE);
        }
        env.initializeController(controller);
        return controller;
    }

    /**
     * Run the query as an update query.
     *
     * @param dynamicEnv the dynamic query context
     * @return the set of updated documents affected. May be empty but not null.
     * @throws XPathException if a dynamic error occurs during query evaluation
     */

    @Override
    public Set<MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        final Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        controller.openTraceEpisode();
        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList(getPackageData().getImportedSchema(""));
            // The stack frame is opened before the updates are registered, so the body's local
            // variables have slots.
            context.openStackFrame(stackFrameMap);
            expression.makeElaborator().elaborateForUpdate().registerUpdates(context, pul);
            // Every update is registered into the list before any of them is applied.
            pul.apply(context, mainModule.getRevalidationMode());
            return pul.getAffectedTrees();

        } catch (XPathException e) {
            // An error is reported at most once and then rethrown to the caller.
            if (!e.hasBeenReported()) {
                XmlProcessingException error = new XmlProcessingException(e);
                controller.getErrorReporter().report(error);
            }
            throw e;
        } finally {
            // The trace episode is closed whether the update succeeds or fails.
            controller.closeTraceEpisode();
        }
    }

    /**
     * Run the query as an update query, and handle the updates by means of an update agent.
     *
     * @param dynamicEnv the dynamic query context
     * @param agent      an update agent, responsible for applying the updates to the data model
     * @throws XPathException if a dynamic error occurs during query evaluation
     */

    @Override
    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }

        final Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        controller.openTraceEpisode();

        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList(getPackageData().getImportedSchema(""));
            context.openStackFrame(stackFrameMap);
            expression.makeElaborator().elaborateForUpdate().registerUpdates(context, pul);
            pul.apply(context, mainModule.getRevalidationMode());

            // The agent is called once per affected tree, and only after every update has been
            // applied. A failure in apply means the agent is never called.
            for (MutableNodeInfo mutableNodeInfo : pul.getAffectedTrees()) {
                agent.update(mutableNodeInfo, controller);
            }
        } catch (XPathException e) {
            if (!e.hasBeenReported()) {
                controller.getErrorReporter().report(new XmlProcessingException(e));
            }
            throw e;
        } finally {
            controller.closeTraceEpisode();
        }
    }

    /**
     * Run the query in streaming mode.
     *
     * @param dynamicEnv       the dynamic evaluation context.
     * @param source           identifies the document to be used as the initial context item (the raw input, not the document node); null
     *                         if there is no context item
     * @param result           the destination for the query result; must not be null.
     * @param outputProperties the requested serialization properties
     * @throws XPathException if any dynamic error occurs during the evaluation of the query.
     */

    @Override
    public void runStreamed(DynamicQueryContext dynamicEnv,
                            Source source, Result result, Properties outputProperties)
            throws XPathException {
        if (inversion == null) {
            throw new XPathException("Query was not compiled for streaming");
        }
        Controller controller = newController(dynamicEnv);
        controller.openTraceEpisode();
        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XQUERY);
        Receiver receiver;
        // A supplied Receiver is used as is, and the output properties are then ignored.
        if (result instanceof Receiver) {
            // allows use of a supplied Receiver
            receiver = (Receiver) result;
        } else {
            SerializerFactory sf = context.getConfiguration().getSerializerFactory();
            Properties actualProperties = validateOutputProperties(controller, outputProperties);
            receiver = sf.getReceiver(result, new SerializationProperties(actualProperties), pipe);
        }
        // The receiver is opened before parsing starts. The watch may close it at end of stream.
        receiver.open();
        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        wm.setOutputter(new ComplexContentOutputter(receiver));
        // A single StreamWatch runs the inverted query against the parse events that the
        // ContentDetector passes to the WatchManager.
        Watch streamWatch = new StreamWatch(inversion, wm, context);
        wm.addWatch(streamWatch, true);
        ContentDetector cd = new ContentDetector(wm);

        context.openStackFrame(stackFrameMap);
        // This is recorded before sending and passed to closeStreamIfNecessary after the send.
        boolean mustClose = result instanceof StreamResult && ((StreamResult) result).getOutputStream() == null;
        try {
            Sender.send(source, cd, controller.getConfiguration().getParseOptions());
        } catch (QuitParsingException e) {
            // no action
        } catch (XPathException err) {
            // Any other error is reported as fatal, the output is closed, and the error is
            // rethrown.
            controller.reportFatalError(err);
            try {
                receiver.close();
            } catch (XPathException closeErr) {
                // the original error takes precedence
            } finally {
                if (result instanceof StreamResult) {
                    closeStreamIfNecessary((StreamResult) result, mustClose);
                }
            }
            throw err;
        } finally {
            controller.closeTraceEpisode();
        }
        receiver.close(); // just in case it wasn't called by the Watch at end of stream
        if (result instanceof StreamResult) {
            closeStreamIfNecessary((StreamResult) result, mustClose);
        }
    }
}

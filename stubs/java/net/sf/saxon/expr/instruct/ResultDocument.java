// Stand-in for the engine class ResultDocument: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.trans.XPathException;

public class ResultDocument implements ContextOriginator {

    private Expression href;
    private boolean asynchronous;

    public Expression getHref() {
        return href;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    /**
     * Always throws here; Saxon writes the content to a secondary result.
     */
    public void processInstruction(PushEvaluator content, XPathContext context) throws XPathException {
        throw new XPathException("xsl:result-document is evaluated by the host engine");
    }
}

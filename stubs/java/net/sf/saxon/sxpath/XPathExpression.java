// Stand-in for the engine class XPathExpression: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XPathExpression {
    public XPathDynamicContext createDynamicContext(Controller controller, Item contextItem) throws XPathException {
        return new XPathDynamicContext(controller, contextItem);
    }

    /**
     * This and the other evaluation methods always throw here; Saxon evaluates the expression.
     */
    public boolean effectiveBooleanValue(XPathDynamicContext context) throws XPathException {
        throw new XPathException("XPath expressions are evaluated by the host engine");
    }

    private Expression internalExpression;

    /**
     * Always null here, since nothing assigns the field; Saxon returns the compiled expression.
     */
    public Expression getInternalExpression() {
        return internalExpression;
    }

    public XPathDynamicContext createDynamicContext() {
        return new XPathDynamicContext(null, null);
    }

    public Item evaluateSingle(XPathDynamicContext context) throws XPathException {
        throw new XPathException("XPath expressions are evaluated by the host engine");
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        throw new XPathException("XPath expressions are evaluated by the host engine");
    }
}

// Stand-in for the engine class XPathExpression: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XPathExpression {
    public XPathDynamicContext createDynamicContext(Controller controller, Item contextItem) throws XPathException {
        return new XPathDynamicContext(controller, contextItem);
    }

    public boolean effectiveBooleanValue(XPathDynamicContext context) throws XPathException {
        throw new XPathException("XPath expressions are evaluated by the host engine");
    }
}

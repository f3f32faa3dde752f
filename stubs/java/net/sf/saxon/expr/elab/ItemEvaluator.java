// Stand-in for the engine class ItemEvaluator: only what this project calls.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ItemEvaluator {

    Item eval(XPathContext context) throws XPathException;
}

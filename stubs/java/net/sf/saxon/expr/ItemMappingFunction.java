// Stand-in for the engine class ItemMappingFunction: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ItemMappingFunction {

    Item mapItem(Item item) throws XPathException;
}

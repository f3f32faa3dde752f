// Stand-in for the engine class GlobalContextRequirement: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class GlobalContextRequirement {

    private ItemType requiredItemType;

    public ItemType getRequiredItemType() {
        return requiredItemType;
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("glob");
        out.endElement();
    }
}

// Stand-in for the engine class XdmItem: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.om.Item;

public class XdmItem extends XdmValue {

    protected XdmItem(Item item) {
        super(item);
    }

    @Override
    public Item getUnderlyingValue() {
        return (Item) super.getUnderlyingValue();
    }

    public String getStringValue() {
        return getUnderlyingValue().getStringValue();
    }
}

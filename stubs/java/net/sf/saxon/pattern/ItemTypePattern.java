// Stand-in for the engine class ItemTypePattern: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.ItemType;

public class ItemTypePattern extends Pattern {

    private final ItemType itemType;

    public ItemTypePattern(ItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return itemType.matches(item);
    }
}

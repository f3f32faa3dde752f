// Stand-in for the engine class AnyItemType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;

public class AnyItemType implements ItemType {

    public static final AnyItemType INSTANCE = new AnyItemType();

    public static AnyItemType getInstance() {
        return INSTANCE;
    }

    @Override
    public UType getUType() {
        return UType.ANY;
    }

    @Override
    public boolean matches(Item item) {
        return true;
    }
}

// Stand-in for the engine class ItemType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;

public interface ItemType {
    default UType getUType() {
        throw new UnsupportedOperationException("The UType of " + getClass().getSimpleName() + " is known to the host engine");
    }

    default boolean matches(Item item) {
        throw new UnsupportedOperationException("Matching " + getClass().getSimpleName() + " is done by the host engine");
    }

    default String getBasicAlphaCode() {
        return "";
    }
}

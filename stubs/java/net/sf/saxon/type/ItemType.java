// Stand-in for the engine class ItemType: only what this project calls.
package net.sf.saxon.type;

import java.util.Optional;

import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;

public interface ItemType {
    /**
     * Types that do not override this throw here; in Saxon every item type reports its UType.
     */
    default UType getUType() {
        throw new UnsupportedOperationException("The UType of " + getClass().getSimpleName() + " is known to the host engine");
    }

    default boolean matches(Item item) {
        throw new UnsupportedOperationException("Matching " + getClass().getSimpleName() + " is done by the host engine");
    }

    default String getBasicAlphaCode() {
        return "";
    }

    default Genre getGenre() {
        throw new UnsupportedOperationException("The genre of " + getClass().getSimpleName() + " is known to the host engine");
    }

    default boolean isAtomicType() {
        return false;
    }

    default boolean isPlainType() {
        return false;
    }

    default ItemType getPrimitiveItemType() {
        return this;
    }

    default PlainType getAtomizedItemType() {
        throw new UnsupportedOperationException("Atomizing " + getClass().getSimpleName() + " is done by the host engine");
    }

    default double getDefaultPriority() {
        return 0.5;
    }

    default Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        return Optional.empty();
    }
}

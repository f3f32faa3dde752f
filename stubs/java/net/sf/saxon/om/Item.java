// Stand-in for the engine class Item: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

public interface Item<T extends Item<?>> extends GroundedValue {

    @Override
    default Item head() {
        return this;
    }

    @Override
    default SequenceIterator iterate() {
        Item[] rest = {this};
        return () -> {
            Item next = rest[0];
            rest[0] = null;
            return next;
        };
    }

    Genre getGenre();

    default MapItem getLabel() {
        return null;
    }

    default String getStringValue() {
        return getUnicodeStringValue().toString();
    }

    default CharSequence getStringValueCS() {
        return getStringValue();
    }

    default UnicodeString getUnicodeStringValue() {
        return StringView.of(getStringValue());
    }

    @Override
    default boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for this item", "FORG0006");
    }
}

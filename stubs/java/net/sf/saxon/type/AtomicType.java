// Stand-in for the engine class AtomicType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;

public interface AtomicType extends SimpleType, PlainType, AtomicMetadata {

    String getName();

    @Override
    default boolean isAtomicType() {
        return true;
    }

    @Override
    AtomicType getPrimitiveItemType();

    StringConverter getStringConverter(ConversionRules rules);

    boolean isOrdered(boolean optimistic);

    ValidationFailure validate(AtomicValue primValue, UnicodeString lexicalValue, ConversionRules rules);

    @Override
    default AtomicType getAtomizedItemType() {
        return this;
    }

    @Override
    default AtomicType getType() {
        return this;
    }

    @Override
    default MapItem getLabel() {
        return null;
    }
}

// Stand-in for the engine class StringValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public StringValue(UnicodeString value) {
        this.value = value.toString();
    }

    public static StringValue makeUStringValue(UnicodeString value) {
        return new StringValue(value.toString());
    }

    public static StringValue makeUntypedAtomic(UnicodeString value) {
        return new StringValue(value.toString());
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.STRING;
    }

    @Override
    public AtomicMatchKey getXPathMatchKey(StringCollator collator, int implicitTimezone, int specVersion) {
        return (collator == null ? CodepointCollator.getInstance() : collator).getCollationKey(getUnicodeStringValue());
    }

    public static StringValue bmp(String value) {
        return new StringValue(value);
    }

    public static StringValue makeStringValue(String value) {
        return new StringValue(value);
    }

    public StringValue(String value, AtomicType typeLabel) {
        this.value = value;
        this.metadata = typeLabel;
    }
}

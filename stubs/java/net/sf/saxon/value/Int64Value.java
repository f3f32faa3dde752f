// Stand-in for the engine class Int64Value: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;

public class Int64Value extends IntegerValue {

    public static final Int64Value PLUS_ONE = new Int64Value(1);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
    }

    public Int64Value(long value, AtomicType type, boolean check) {
        this.value = value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Int64Value && ((Int64Value) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    public static Int64Value makeIntegerValue(long value) {
        return new Int64Value(value);
    }

    public static final Int64Value ZERO = new Int64Value(0);
}

// Stand-in for the engine class Int64Value: only what this project calls.
package net.sf.saxon.value;

import java.math.BigInteger;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends IntegerValue {

    public static final Int64Value PLUS_ONE = new Int64Value(1);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
    }

    /**
     * The check flag is ignored, so an out-of-range value for the type is kept silently; Saxon
     * validates the range when check is true.
     */
    public Int64Value(long value, AtomicType type, boolean check) {
        this.value = value;
        this.metadata = type;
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

    public static IntegerValue getMinInclusive(BuiltInAtomicType type) {
        return bound(IntegerValue.range(type)[0]);
    }

    public static IntegerValue getMaxInclusive(BuiltInAtomicType type) {
        return bound(IntegerValue.range(type)[1]);
    }

    private static IntegerValue bound(BigInteger value) {
        return value == null ? null : value.bitLength() < 64 ? new Int64Value(value.longValue()) : new BigIntegerValue(value);
    }
}

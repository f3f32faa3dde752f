// Stand-in for the engine class DoubleValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public double getDoubleValue() {
        return value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public boolean isNaN() {
        return Double.isNaN(value);
    }

    @Override
    public int compareTo(long other) {
        return Double.compare(value, other);
    }

    @Override
    public String getStringValue() {
        // Finite values use Java's format, so the double 1 gives "1.0" here, whereas XPath gives
        // "1".
        return Double.isInfinite(value) ? (value > 0 ? "INF" : "-INF") : Double.toString(value);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DOUBLE;
    }
}

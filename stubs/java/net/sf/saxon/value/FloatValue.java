// Stand-in for the engine class FloatValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class FloatValue extends NumericValue {

    public static final FloatValue NaN = new FloatValue(Float.NaN);

    private final float value;

    public FloatValue(float value) {
        this.value = value;
    }

    public double getDoubleValue() {
        return value;
    }

    public static String floatToString(float value) {
        if (Float.isInfinite(value)) {
            return value > 0 ? "INF" : "-INF";
        }
        // Finite values use Java's format, so the float 1 gives "1.0" here, whereas XPath gives
        // "1".
        return Float.toString(value);
    }

    @Override
    public boolean isNaN() {
        return Float.isNaN(value);
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public String getStringValue() {
        return floatToString(value);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.FLOAT;
    }
}

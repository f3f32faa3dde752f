// Stand-in for the engine class NumericValue: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.StringView;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

public abstract class NumericValue extends AtomicValue {

    private record NumericMatchKey(BigDecimal value) implements AtomicMatchKey {
    }

    @Override
    public AtomicMatchKey getXPathMatchKey(StringCollator collator, int implicitTimezone, int specVersion) {
        try {
            return new NumericMatchKey(new BigDecimal(getStringValue()).stripTrailingZeros());
        } catch (NumberFormatException e) {
            return super.getXPathMatchKey(collator, implicitTimezone, specVersion);
        }
    }

    public static NumericValue parseNumber(String s) {
        BuiltInAtomicType type = s.contains(".") ? BuiltInAtomicType.DECIMAL : BuiltInAtomicType.INTEGER;
        ConversionResult result = type.getStringConverter(ConversionRules.DEFAULT).convertString(StringView.of(s));
        return result instanceof NumericValue ? (NumericValue) result : new DoubleValue(Double.NaN);
    }

    public abstract long longValue();

    public int compareTo(long other) {
        return Long.compare(longValue(), other);
    }

    /**
     * Always true in this stub, so 1.5 counts as whole, unlike Saxon, which returns false for any
     * value with a fractional part.
     */
    public boolean isWholeNumber() {
        return true;
    }
}

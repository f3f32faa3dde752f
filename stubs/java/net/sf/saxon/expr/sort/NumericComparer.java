// Stand-in for the engine class NumericComparer: only what this project calls.
package net.sf.saxon.expr.sort;

import java.math.BigDecimal;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringToDouble11;

public class NumericComparer implements AtomicComparer {

    private static final NumericComparer INSTANCE = new NumericComparer();

    public static NumericComparer getInstance() {
        return INSTANCE;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        if (a instanceof DecimalValue && b instanceof DecimalValue) {
            return new BigDecimal(a.getStringValue()).compareTo(new BigDecimal(b.getStringValue()));
        }
        return Double.compare(toDouble(a), toDouble(b));
    }

    private static double toDouble(AtomicValue value) {
        if (value instanceof DoubleValue) {
            return ((DoubleValue) value).getDoubleValue();
        } else if (value instanceof FloatValue) {
            return ((FloatValue) value).getDoubleValue();
        }
        try {
            // This stub parses with the XPath 1.1 string-to-number rules. The engine's
            // NumericComparer uses the 1.0 rules and leaves the 1.1 rules to NumericComparer11.
            return StringToDouble11.getInstance().stringToNumber(value.getUnicodeStringValue());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    public StringCollator getCollator() {
        return null;
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    @Override
    public String save() {
        return "NC";
    }
}

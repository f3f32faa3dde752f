// Stand-in for the engine class SimpleTypeComparison: only what this project calls.
package net.sf.saxon.expr.sort;

import java.math.BigDecimal;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.NumericValue;

public class SimpleTypeComparison {

    private static final SimpleTypeComparison INSTANCE = new SimpleTypeComparison();

    public static SimpleTypeComparison getInstance() {
        return INSTANCE;
    }

    public int compareItems(AtomicValue a, AtomicValue b) {
        if (a instanceof NumericValue && b instanceof NumericValue) {
            if (a instanceof DoubleValue || b instanceof DoubleValue || a instanceof FloatValue || b instanceof FloatValue) {
                return Double.compare(toDouble(a), toDouble(b));
            }
            return new BigDecimal(a.getStringValue()).compareTo(new BigDecimal(b.getStringValue()));
        }
        if (a.getPrimitiveType() != b.getPrimitiveType()) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Comparable) {
            return ((Comparable<AtomicValue>) a).compareTo(b);
        }
        return a.getStringValue().compareTo(b.getStringValue());
    }

    public boolean equal(AtomicSequence a, AtomicSequence b) {
        if (a.getLength() != b.getLength()) {
            return false;
        }
        for (int i = 0; i < a.getLength(); i++) {
            if (compareItems(a.itemAt(i), b.itemAt(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    public int hash(AtomicSequence a) {
        int h = 0;
        for (AtomicValue item : a) {
            h = 31 * h + (item instanceof NumericValue ? Double.hashCode(toDouble(item)) : item.getStringValue().hashCode());
        }
        return h;
    }

    private static double toDouble(AtomicValue value) {
        return value instanceof DoubleValue ? ((DoubleValue) value).getDoubleValue()
                : value instanceof FloatValue ? ((FloatValue) value).getDoubleValue() : Double.parseDouble(value.getStringValue());
    }
}

// Stand-in for the engine class GenericAtomicComparer: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final int version;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, int version, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        this.version = version;
        this.context = context;
    }

    @Override
    public StringCollator getCollator() {
        return collator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException {
        if (a instanceof NumericValue && b instanceof NumericValue) {
            return NumericComparer.getInstance().compareAtomicValues(a, b);
        } else if (a instanceof StringValue && b instanceof StringValue) {
            // Strings are compared here with String.compareTo, which is UTF-16 code unit order,
            // and the collator field is ignored, unlike the engine, which compares strings through
            // the collator.
            return a.getStringValue().compareTo(b.getStringValue());
        } else if (a instanceof BooleanValue && b instanceof BooleanValue) {
            return Boolean.compare(((BooleanValue) a).getBooleanValue(), ((BooleanValue) b).getBooleanValue());
        } else if (a.getPrimitiveType() == b.getPrimitiveType() && a instanceof Comparable) {
            return ((Comparable<AtomicValue>) a).compareTo(b);
        }
        throw new ClassCastException("Cannot compare " + a.getPrimitiveType() + " with " + b.getPrimitiveType());
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, version, context);
    }

    @Override
    public String save() {
        return "GAC|" + collator.getCollationURI();
    }
}

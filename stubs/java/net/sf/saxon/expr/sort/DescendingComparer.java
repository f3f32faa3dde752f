// Stand-in for the engine class DescendingComparer: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class DescendingComparer implements AtomicComparer {

    private final AtomicComparer base;

    public DescendingComparer(AtomicComparer base) {
        this.base = base;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException {
        return base.compareAtomicValues(b, a);
    }

    @Override
    public StringCollator getCollator() {
        return base.getCollator();
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return new DescendingComparer(base.provideContext(context));
    }

    @Override
    public String save() {
        return "DESC|" + base.save();
    }
}

// Stand-in for the engine class Minimax: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

public abstract class Minimax extends SystemFunction {

    public boolean isIgnoreNaN() {
        return false;
    }

    public AtomicComparer getAtomicComparer(XPathContext context) {
        return new GenericAtomicComparer(CodepointCollator.getInstance(), 31, context);
    }

    @Override
    public String getStreamerName() {
        return "Minimax";
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        AtomicComparer comparer = getAtomicComparer(context);
        if (this instanceof Max) {
            comparer = new DescendingComparer(comparer);
        }
        AtomicValue min = null;
        SequenceIterator iter = arguments[0].iterate();
        Item item;
        while ((item = iter.next()) != null) {
            // NaN ordering comes from Double.compare, so min of (1, NaN) gives 1 here, whereas
            // fn:min returns NaN; mixed numeric types aren't promoted either.
            if (min == null || comparer.compareAtomicValues((AtomicValue) item, min) < 0) {
                min = (AtomicValue) item;
            }
        }
        return min == null ? EmptySequence.getInstance() : min;
    }

    public static class Min extends Minimax {
    }

    public static class Max extends Minimax {
    }
}

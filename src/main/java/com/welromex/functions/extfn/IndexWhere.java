package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

/**
 * Implements the vendor-defined extension function
 * saxon:index-where($sequence as item()*, $predicate as xs:function) as xs:integer*
 *
 * <p>Returns the 1-based index (in the input sequence) of items that match the predicate. If there are no
 * matching items, the empty sequence is returned.</p>
 */
public class IndexWhere extends SystemFunction {

    @Override
    public IntegerValue[] getIntegerBounds() {
        // Every position is counted from 1, so results lie between 1 and the maximum sequence
        // length.
        return new IntegerValue[]{Int64Value.PLUS_ONE, Expression.MAX_SEQUENCE_LENGTH};
    }


    /**
     * Iterator over a sequence that returns the integer positions of items in that sequence that match a predicate
     */

    private static class IndexIterator implements SequenceIterator {

        private final SequenceIterator base; // the underlying iterator
        private final XPathContext context;
        private final Function predicate;
        /**
         * This counts every item read from the base iterator, matching or not, so it equals the
         * 1-based position of the last item read.
         */
        private int index = 0;

        public IndexIterator(SequenceIterator base, XPathContext context, Function predicate) {
            this.base = base;
            this.context = context;
            this.predicate = predicate;
        }

        public void close() {
            base.close();
        }

        public void discharge() {
            base.discharge();
        }

        public Int64Value next() {
            Item baseItem;
            while ((baseItem = base.next()) != null) {
                // The index is incremented before the test, so non-matching items still advance
                // it. For input (a,b,c) with a predicate true for b and c, the results are 2 and
                // 3.
                index++;
                try {
                    Sequence result = dynamicCall(predicate, context, new Sequence[]{baseItem});
                    BooleanValue val = (BooleanValue)result.head();
                    // An empty predicate result counts as no match.
                    if (val != null && val.getBooleanValue()) {
                        return new Int64Value(index);
                    }
                } catch (XPathException e) {
                    // next() cannot throw the checked exception, so it is wrapped and passed on
                    // unchecked.
                    throw new UncheckedXPathException(e);
                }


            }
            // Reached only when the input is exhausted. If no item matched, the result is empty.
            return null;
        }
    }

    /**
     * Call the function
     *
     * @param context the dynamic evaluation context
     * @param args    the values of the arguments, supplied as Sequences
     * @return the result of the function, a lazy sequence of integers
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {

        SequenceIterator seq = args[0].iterate();
        Function predicate = (Function) args[1].head();
        SequenceIterator iter = new IndexIterator(seq, context, predicate);
        // Lazy evaluation: we buffer an intermediate result only when it is requested
        return new LazySequence(iter);
    }
}

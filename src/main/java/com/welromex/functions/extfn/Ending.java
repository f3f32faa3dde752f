/*
 * Lazily returns the items of an input sequence up to the first item for which a one-argument
 * boolean function returns true, either keeping that item (ItemsUntil) or dropping it
 * (ItemsBefore). call wraps the first argument's iterator and the function from the head of the
 * second argument in an EndingIterator inside a LazySequence, so the function runs only as items
 * are pulled. The two subclasses differ only in the flag from includeMatchingItem.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Implements saxon:ItemsUntil() and saxon:ItemsBefore()
 * saxon:ItemsUntil($input as item()*, $end-function as function(item()) as xs:boolean) as item()*
 * saxon:ItemsBefore($input as item()*, $end-function as function(item()) as xs:boolean) as item()*
 */
public abstract class Ending extends SystemFunction {

    /**
     * True makes the first matching item the last item returned; false omits it.
     */
    protected abstract boolean includeMatchingItem();

    /**
     * Call the function
     *
     * @param context the dynamic evaluation context
     * @param args    the values of the arguments, supplied as Sequences
     * @return the result of the function
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        Sequence input = args[0];
        Function endCondition = (Function)args[1].head();
        return new LazySequence(new EndingIterator(input.iterate(), endCondition, includeMatchingItem(), context));
    }

    private static class EndingIterator implements SequenceIterator {

        private final SequenceIterator baseIterator;
        private final Function end;
        private final boolean inclusive;
        private final XPathContext context;
        /**
         * Set when the base is exhausted or the end item is reached; after that, next returns null
         * without reading or testing further.
         */
        private boolean finished;

        EndingIterator(SequenceIterator in, Function end, boolean inclusive, XPathContext context) {
            baseIterator = in;
            this.end = end;
            this.inclusive = inclusive;
            this.context = context;
        }

        public Item next() {
            try {
                if (finished) {
                    return null;
                }
                Item item = baseIterator.next();
                if (item == null) {
                    finished = true;
                    return null;
                }
                // The function gets a one-item sequence, and the head of its result is cast to
                // BooleanValue. An XPathException is rethrown unchecked because next cannot throw
                // checked exceptions.
                BooleanValue matches = (BooleanValue)end.call(context, SequenceTool.fromItems(item)).head();
                if (!matches.getBooleanValue()){
                    return item;
                } else {
                    // Example: with input (1,2,3,4) and the end function . eq 3, the result is
                    // (1,2,3) when inclusive and (1,2) when not, and item 4 is never read.
                    finished = true;
                    if (inclusive) {
                        return item;
                    } else {
                        // Only the exclusive case closes the base here, since nothing more will be
                        // read.
                        baseIterator.close();
                        return null;
                    }
                }
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
        }

        public void close() {
            baseIterator.close();
        }

        public void discharge() {
            baseIterator.discharge();
        }
    }

    public static class ItemsUntil extends Ending {
        @Override
        protected boolean includeMatchingItem() {
            return true;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsUntil";
        }
    }

    public static class ItemsBefore extends Ending {
        @Override
        protected boolean includeMatchingItem() {
            return false;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsBefore";
        }
    }
}

/*
 * Lazily returns the items of an input sequence from the first item for which a one-argument
 * boolean function returns true, either keeping that item (ItemsFrom) or skipping it (ItemsAfter).
 * call wraps the first argument's iterator and the function from the head of the second argument
 * in a StartingIterator inside a LazySequence. Once the start item is found, the function is not
 * called again.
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
 * Implements saxon:ItemsFrom() and saxon:ItemsAfter()
 * saxon:ItemsFrom($input as item()*, $start-function as function(item()) as xs:boolean) as item()*
 * saxon:ItemsAfter($input as item()*, $start-function as function(item()) as xs:boolean) as item()*
 */
public abstract class Starting extends SystemFunction {

    /**
     * True makes the first matching item the first item returned; false starts the output with the
     * item after it.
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
        Function startCondition = (Function)args[1].head();
        return new LazySequence(new StartingIterator(input.iterate(), startCondition, includeMatchingItem(), context));
    }

    private static class StartingIterator implements SequenceIterator {

        private final SequenceIterator baseIterator;
        private final Function start;
        private final boolean inclusive;
        private final XPathContext context;
        /**
         * False until the function first returns true; from then on, every remaining base item
         * passes through untested.
         */
        private boolean started;

        StartingIterator(SequenceIterator in, Function start, boolean inclusive, XPathContext context) {
            baseIterator = in;
            this.start = start;
            this.inclusive = inclusive;
            this.context = context;
        }

        public Item next() {
            Item item;
            // Items before the start are read and dropped inside this loop, so a single call to
            // next may consume many base items. If no item matches, the loop ends when the base is
            // exhausted and null is returned.
            while ((item = baseIterator.next()) != null) {
                if (started) {
                    return item;
                }
                try {
                    BooleanValue matches = (BooleanValue)start.call(context, SequenceTool.fromItems(item)).head();
                    if (!matches.getBooleanValue()){
                        continue;
                    } else {
                        started = true;
                        // Example: with input (1,2,3,4) and the start function . eq 2, the result
                        // is (2,3,4) when inclusive and (3,4) when not, because the exclusive case
                        // loops on to return item 3.
                        if (inclusive) {
                            return item;
                        }
                    }
                } catch (XPathException e) {
                    // Rethrown unchecked because next cannot declare checked exceptions.
                    throw new UncheckedXPathException(e);
                }
            }
            return null;
        }

        public void close() {
            baseIterator.close();
        }

        public void discharge() {
            baseIterator.discharge();
        }
    }

    public static class ItemsFrom extends Starting {
        @Override
        protected boolean includeMatchingItem() {
            return true;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsFrom";
        }
    }

    public static class ItemsAfter extends Starting {
        @Override
        protected boolean includeMatchingItem() {
            return false;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsAfter";
        }
    }
}

/*
 * Streams fn:distinct-values by passing each atomic item to the next feed only the first time its
 * match key is seen, which keeps the order of first occurrence. Only operand 0 is handled here.
 * The collator comes from the target function when it supplies one; otherwise it is resolved at
 * open from the call's last argument.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class DistinctValuesStreamer extends StreamingAdjunct implements FeedMaker  {

    public DistinctValuesStreamer() {}

    /**
     * Return a FeedMaker that can handle a specific branch of the target expression. The first operand
     * is handled by this streamer; other operands use the default feed maker for the operand.
     *
     * @param arg the number of the operand to find
     * @return the chosen FeedMaker.
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        return (arg == 0 ? this : getDefaultFeedMaker(arg));
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new DistinctValuesFeed(getExpression(), out, context);
    }


    private static class DistinctValuesFeed extends ItemFeed {
        private StringCollator collator;
        /**
         * Holds the keys seen so far. The set is created anew on each open and grows with the
         * number of distinct values.
         */
        private HashSet<AtomicMatchKey> lookup;
        private final int implicitTimezone;

        DistinctValuesFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
            // The implicit timezone is captured once, so every key is computed under the same
            // timezone.
            implicitTimezone = context.getImplicitTimezone();
            SystemFunctionCall call = (SystemFunctionCall)expr;
            SystemFunction fn = call.getTargetFunction();
            if (fn instanceof DistinctValues) {
                collator = ((DistinctValues) fn).getStringCollator();
            }
        }

        public void open(Terminator terminator) throws XPathException {
            lookup = new HashSet<>(40);
            // If the function supplied no collator, the last argument is evaluated as a collation
            // name. An unknown name is reported as FOCH0002.
            if (collator == null) {
                SystemFunctionCall call = (SystemFunctionCall)getExpression();
                Expression collationArg = call.getArg(call.getArity() - 1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                collator = getContext().getConfiguration().getCollation(collationName);
                if (collator == null) {
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
            }
            getResultFeed().open(terminator);
        }

        public void append(Item item) throws XPathException {
            if (!hasFailed()) {
                AtomicValue next = (AtomicValue)item;
                // All NaN values share one key, which makes them duplicates of each other. The
                // input (NaN, 1, NaN) therefore yields NaN, 1.
                AtomicMatchKey key = next.isNaN()
                        ? AtomicSortComparer.COLLATION_KEY_NaN
                        : next.getXPathMatchKey(collator, implicitTimezone, 31);
                // add returns false for a key already present, so a repeated value is dropped
                // silently.
                if (lookup.add(key)) {
                    getNextOutputter().append(item);
                }
            }
        }

    }

}

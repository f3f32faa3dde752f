/*
 * Streams fn:deep-equal when the streamed operand is one of the two sequences being compared. Each
 * streamed item is compared with the next item of an iterator over the other sequence. The first
 * mismatch, or a shortage of items in the other sequence, emits false. If no mismatch occurs,
 * close emits true only when the other sequence is also exhausted. The streamed operand's index is
 * found lazily, and any third argument becomes the comparison options.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.ma.map.EmptyMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.SingleEntryMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

public class DeepEqualStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Holds -1 until findConsumingArg has determined which operand is streamed; the current value
     * is passed back into it each time.
     */
    private int consumingArg = -1;

    public DeepEqualStreamer() {}


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    public ItemFeed makeItemFeed(WatchManager streamingState, ItemFeed out, XPathContext context) throws XPathException {

        consumingArg = findConsumingArg(getExpression(), consumingArg);

        // Operands 0 and 1 are the compared sequences, so an index of 2 or more means the options
        // argument is the one being streamed.
        if (consumingArg >= 2) {
            // The consuming operand is not one of the two compared sequences: use the default feed maker for it
            return getDefaultFeedMaker(consumingArg).makeItemFeed(streamingState, out, context);
        }

        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        Posture posture = Streamability.getPosture(call.getArg(consumingArg));

        ItemFeed comparisonFeed;

        // Grounded or climbing items are compared directly. Any other posture places a CopyOfFeed
        // in front of the comparison feed.
        if (posture == Posture.GROUNDED || posture == Posture.CLIMBING) {
            comparisonFeed = new GroundedDeepEqualFeed(streamingState, call, out, context, consumingArg);

        } else {
            comparisonFeed = new GroundedDeepEqualFeed(streamingState, call, out, context, consumingArg);
            comparisonFeed = new CopyOfFeed(streamingState, comparisonFeed, context);
        }
        return comparisonFeed;
    }

    private static class GroundedDeepEqualFeed extends ItemFeed {

        WatchManager watchManager;
        int consumingArg;
        /**
         * Iterates over the operand that is not streamed, at index 1 - consumingArg: 0 pairs with
         * 1 and 1 pairs with 0.
         */
        SequenceIterator other;
        AtomicComparer comparer;
        /**
         * done is set once false has been emitted, and closed records that early exit already
         * closed the output.
         */
        boolean done;
        boolean closed;
        DeepEqual.DeepEqualOptions options;


        public GroundedDeepEqualFeed(
               WatchManager watchManager, SystemFunctionCall exp, ItemFeed result, XPathContext context, int consumingArg) throws XPathException {

            super(exp, result, context);

            this.watchManager = watchManager;
            other = exp.getArg(1 - consumingArg).iterate(context);
            this.consumingArg = consumingArg;

            SystemFunctionCall call = (SystemFunctionCall)getExpression();
            // An empty or string third argument is treated as a collation name, using the default
            // collation when empty, and is wrapped in a one-entry map under "collation". Any other
            // value is taken to be an options map.
            if (exp.getArity() > 2) {
                Expression optionsArg = exp.getArg(2);
                Item optionsVal = optionsArg.evaluateItem(context);
                MapItem suppliedOptions;
                if (optionsVal == null || optionsVal instanceof StringValue) {
                    String collationName = optionsVal == null ?
                               call.getRetainedStaticContext().getDefaultCollationName() :
                               optionsVal.getStringValue();
                    suppliedOptions = new SingleEntryMap(
                            new StringValue("collation"),
                            new StringValue(collationName),
                            40);
                } else {
                    suppliedOptions = (MapItem)optionsVal;
                }
                try {
                    options = new DeepEqual.DeepEqualOptions(suppliedOptions, context, 31);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
            // Options fall back to those built from an empty map when there is no third argument
            // or when building them from it raised an error.
            if (options == null) {
                try {
                    options = new DeepEqual.DeepEqualOptions(EmptyMap.INSTANCE_40, context, 31);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        /**
         * The nth streamed item is compared with the nth item of the other sequence. Streaming (a,
         * b, c) against (a, b) reaches null on the third item and emits false.
         */
        public void append(Item item) throws XPathException {
            if (!done && !hasFailed()) {
                Item otherItem = other.next();
                try {
                    if (otherItem == null ||
                            !DeepEqual.deepEqual(
                            SingletonIterator.makeIterator(item),
                            SingletonIterator.makeIterator(otherItem),
                            getContext(), options)
                            ) {
                        getNextOutputter().append(BooleanValue.FALSE);
                        done = true;
                        // When early exit is allowed, the output is closed and the stream
                        // terminated at once. The closed flag then stops close from closing the
                        // output a second time.
                        if (watchManager.allowsEarlyExit()) {
                            closed = true;
                            getNextOutputter().close();
                            getTerminator().terminate();
                        }
                    }
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        /**
         * If no mismatch was seen, one more item in the other sequence means the lengths differ.
         * Streaming (a) against (a, b) gives false; streaming an empty sequence against an empty
         * one gives true.
         */
        public void close() throws XPathException {
            if (!done) {
                boolean more = other.next() != null;
                getNextOutputter().append(BooleanValue.get(!more));
            }
            if (!closed) {
                getNextOutputter().close();
            }
        }
    }


}

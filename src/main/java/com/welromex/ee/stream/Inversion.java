package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The inversion of an expression: the means of evaluating it against a streamed anchor node by
 * watching the stream rather than navigating the node. The watch is the one that the
 * expression's streaming adjunct makes. Where the adjunct makes none, the watch takes in the
 * anchor's subtree as it streams past, as a copy (with the accumulator values of its nodes), and
 * evaluates the expression with that copy as the context item once the anchor has ended; a
 * grounded anchor item is used as it is.
 */
public class Inversion {

    private final Expression expression;
    private final WatchMaker watchMaker;

    private Inversion(Expression expression, WatchMaker watchMaker) {
        this.expression = expression;
        this.watchMaker = watchMaker;
    }

    /**
     * Invert an expression
     *
     * @param exp         the expression
     * @param forGrouping true if the watch is to support group-starting/ending-with, where only the
     *                    first selected node is wanted
     * @return the inversion
     * @throws XPathException if the expression has been found not to be streamable
     */
    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(exp);
        if (ps != null && ps.getSweep() == Sweep.FREE_RANGING) {
            throw new XPathException("Cannot invert " + exp.toShortString() + ": it is not streamable", "XTSE3430");
        }
        return new Inversion(exp, StreamingAdjunct.getStreamingAdjunct(exp).getWatchMaker(forGrouping));
    }

    /**
     * Make a watch that evaluates the expression for each anchor node it is given
     *
     * @param watchManager the WatchManager
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the watch, selecting its anchor node or the nodes below it that the expression needs
     * @throws XPathException if the adjunct's watch cannot be made
     */
    public Trigger getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        if (watchMaker != null) {
            return watchMaker.makeWatch(watchManager, out, context);
        }
        ItemFeed evaluator = new EvaluatingFeed(expression, out, context);
        return new Trigger(AnchorPattern.getInstance(), new CopyOfFeed(watchManager, evaluator, context), context);
    }

    /**
     * Evaluates the expression for each item appended, with that item as the context item
     */
    private static class EvaluatingFeed extends ItemFeed {

        EvaluatingFeed(Expression expression, ItemFeed out, XPathContext context) {
            super(expression, out, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            if (!hasFailed()) {
                XPathContextMajor c = getContext().newContext();
                c.setCurrentIterator(new ManualIterator(item));
                try {
                    processItems(getExpression().iterate(c), getNextOutputter());
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }
    }
}

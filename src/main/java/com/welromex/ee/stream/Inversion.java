package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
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
 * watching the stream rather than navigating the node. The watch made here takes in the anchor's
 * subtree as it streams past, as a copy (with the accumulator values of its nodes), and evaluates
 * the expression with that copy as the context item once the anchor has ended; a grounded anchor
 * item is used as it is.
 */
public class Inversion {

    private final Expression expression;

    private Inversion(Expression expression) {
        this.expression = expression;
    }

    /**
     * Invert an expression
     *
     * @param exp         the expression
     * @param forGrouping true if the watch is to support group-starting/ending-with. Each anchor
     *                    reaches the expression as an appended item, as grouping needs, in any case.
     * @return the inversion
     * @throws XPathException if the expression has been found not to be streamable
     */
    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(exp);
        if (ps != null && ps.getSweep() == Sweep.FREE_RANGING) {
            throw new XPathException("Cannot invert " + exp.toShortString() + ": it is not streamable", "XTSE3430");
        }
        return new Inversion(exp);
    }

    /**
     * Make a watch that evaluates the expression for each anchor node it is given
     *
     * @param watchManager the WatchManager
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the watch, selecting its anchor node
     */
    public Watch getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) {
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

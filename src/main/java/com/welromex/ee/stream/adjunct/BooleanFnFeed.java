package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * A feed that computes the effective boolean value of the streamed sequence it receives and
 * appends it, as a boolean, to its result feed. A node first in the sequence makes it true at
 * once; a single atomic value decides it when the sequence ends; more than one item, the first of
 * them atomic, is an error (FORG0006).
 */
public abstract class BooleanFnFeed extends ItemFeed {

    private final WatchManager watchManager;
    private Item first;
    private boolean done;
    private boolean closed;

    /**
     * Create the feed
     *
     * @param watchManager the WatchManager, which says whether the stream may be left early
     * @param expression   the expression whose value is computed
     * @param result       the feed that receives the boolean
     * @param context      the dynamic context
     */
    protected BooleanFnFeed(WatchManager watchManager, Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
        this.watchManager = watchManager;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        first = null;
        done = false;
        closed = false;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        append(node);
        return null;
    }

    @Override
    public void endSelectedParentNode(Location location) {
    }

    @Override
    public void append(Item item) throws XPathException {
        if (done || hasFailed()) {
            return;
        }
        if (first == null && item instanceof NodeInfo) {
            deliver(true);
            if (watchManager.allowsEarlyExit()) {
                closed = true;
                getNextOutputter().close();
                getTerminator().terminate();
            }
        } else if (first == null) {
            first = item;
        } else {
            dynamicError(new XPathException(
                    "Effective boolean value is not defined for a sequence of two or more items starting with an atomic value",
                    "FORG0006"));
        }
    }

    @Override
    public void close() throws XPathException {
        if (!done && !hasFailed()) {
            deliver(first != null && first.effectiveBooleanValue());
        }
        if (!closed) {
            getNextOutputter().close();
        }
    }

    private void deliver(boolean value) throws XPathException {
        done = true;
        getNextOutputter().append(BooleanValue.get(value));
    }

    /**
     * The feed for fn:boolean(), and for a condition: the effective boolean value itself
     */
    public static class Positive extends BooleanFnFeed {

        /**
         * Create the feed
         *
         * @param watchManager the WatchManager, which says whether the stream may be left early
         * @param expression   the expression whose condition is computed
         * @param result       the feed that receives the boolean
         * @param context      the dynamic context
         */
        public Positive(WatchManager watchManager, Expression expression, ItemFeed result, XPathContext context) {
            super(watchManager, expression, result, context);
        }
    }
}

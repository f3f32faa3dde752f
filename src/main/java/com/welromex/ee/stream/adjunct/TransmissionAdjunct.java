package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The adjunct of an expression that passes streamed nodes on to its result, such as xsl:choose or
 * a call on a streamable function: when it is the operand of another expression, it builds the
 * flow that carries the nodes to that expression's feed.
 */
public abstract class TransmissionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Build the flow of streamed nodes from this expression to the feed of the expression that
     * uses it. Here it is the watch of this expression, delivering to that feed.
     *
     * @param watchManager the WatchManager
     * @param exp          the expression that uses this one as its operand
     * @param feedToBuild  the feed that receives what this expression delivers
     * @param context      the dynamic context
     * @return the watch
     * @throws XPathException if this expression cannot be streamed (XTSE3430)
     */
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed feedToBuild,
                                        XPathContext context) throws XPathException {
        WatchMaker maker = getWatchMaker(false);
        if (maker == null) {
            throw new XPathException("Cannot stream " + getExpression().toShortString() + " as an operand of "
                                             + exp.toShortString(), "XTSE3430");
        }
        return maker.makeWatch(watchManager, feedToBuild, context);
    }
}

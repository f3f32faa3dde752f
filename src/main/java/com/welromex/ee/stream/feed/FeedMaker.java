package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the feed that performs an expression's part in a streamed evaluation: the feed receives
 * the items (and streamed nodes) delivered by one of the expression's operands, or by the stream
 * itself, and passes its results on.
 */
@FunctionalInterface
public interface FeedMaker {

    /**
     * Make the feed
     *
     * @param watchManager the WatchManager of the streamed evaluation
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the new feed
     * @throws XPathException if the feed cannot be made
     */
    ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException;
}

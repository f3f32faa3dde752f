package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the watch through which an expression is evaluated against a streamed node: the watch
 * selects, relative to its anchor node, the nodes that the expression needs, and hands them to a
 * feed that delivers the expression's result to out.
 */
@FunctionalInterface
public interface WatchMaker {

    /**
     * Make the watch
     *
     * @param watchManager the WatchManager with which the watch will be registered
     * @param out          the feed that receives the results
     * @param context      the dynamic context
     * @return the new watch
     * @throws XPathException if the watch cannot be made
     */
    Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException;
}

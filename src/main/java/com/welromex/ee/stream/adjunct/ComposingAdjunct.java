package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The adjunct of an expression that works on the items of its operand one by one, such as a
 * type coercion or xsl:copy-of: the operand is watched, and each item it delivers goes to the
 * expression's composing action.
 */
public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Make the feed that applies the expression to each item of its operand
     *
     * @param watchManager the WatchManager
     * @param uplevel      the feed that receives the results
     * @param context      the dynamic context
     * @return the feed
     * @throws XPathException if the feed cannot be made
     */
    public abstract ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed uplevel, XPathContext context)
            throws XPathException;

    /**
     * The items of the operand go to the composing action
     *
     * @param arg the position of the operand
     * @return the maker of the composing action
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        return this::makeComposingAction;
    }
}

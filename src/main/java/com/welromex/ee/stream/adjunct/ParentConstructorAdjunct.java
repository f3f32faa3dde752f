package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ElementCreatorFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The adjunct of an instruction that constructs a parent node around streamed content: an
 * element constructor here, a document constructor in DocumentInstrAdjunct. The content is
 * watched and its items and events go to a feed that writes them between the node's start and
 * end.
 */
public class ParentConstructorAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ElementCreatorFeed(getExpression(), out, context);
    }
}

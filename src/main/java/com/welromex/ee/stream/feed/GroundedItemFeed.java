package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;

/**
 * A feed that belongs to no expression of its own but stands between two feeds of a streamed
 * evaluation, passing on what it receives, such as a filter on the selected items.
 */
public class GroundedItemFeed extends ItemFeed {

    /**
     * Create the feed
     *
     * @param result  the feed that receives what is passed on
     * @param context the dynamic context
     */
    public GroundedItemFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }
}

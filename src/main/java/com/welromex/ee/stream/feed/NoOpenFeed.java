package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.XPathContext;

/**
 * Passes everything on to a feed that is already open: opening this feed does not open the
 * result feed a second time.
 */
public class NoOpenFeed extends ItemFeed {

    /**
     * Create the feed
     *
     * @param result  the feed, already open, that receives everything
     * @param context the dynamic context
     */
    public NoOpenFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    /**
     * The result feed has been opened already, so nothing is done
     *
     * @param terminator not used
     */
    @Override
    public void open(Terminator terminator) {
    }
}

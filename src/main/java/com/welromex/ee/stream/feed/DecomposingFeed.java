package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.Location;

/**
 * The last feed of a chain: it writes what it receives to an Outputter, items as appended items
 * (which the Outputter decomposes into events where it must) and streamed nodes as the events of
 * their subtrees.
 */
public class DecomposingFeed extends ItemFeed {

    /**
     * Create a feed writing to an Outputter
     *
     * @param out     the destination
     * @param context the dynamic context
     */
    public DecomposingFeed(Outputter out, XPathContext context) {
        super(out, context);
    }

    /**
     * The events of a selected streamed node go straight to the destination
     *
     * @param node     the node
     * @param location its location in the source
     * @return the destination Outputter
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) {
        return getNextOutputter();
    }
}

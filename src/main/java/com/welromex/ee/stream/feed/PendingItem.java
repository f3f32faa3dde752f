package com.welromex.ee.stream.feed;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The value of a streamed node taken in by an AbsorptionFeed, while the node's content is still
 * arriving. The content goes to the gatherer; when the node has ended its value is delivered.
 */
public abstract class PendingItem {

    private final int sequence;

    /**
     * Create a pending item
     *
     * @param sequence the position of the node among the items that the feed has received
     */
    public PendingItem(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Get the Receiver to which the events of the node's subtree are to be sent
     *
     * @return the gatherer, or null if the content cannot be received
     * @throws XPathException if a dynamic error occurs
     */
    public abstract Receiver getGatherer() throws XPathException;

    /**
     * Deliver the value, once the node has ended
     *
     * @return the value computed from the node
     * @throws XPathException if a dynamic error occurs
     */
    public abstract Sequence deliver() throws XPathException;

    /**
     * Abandon the item, whose value will not be wanted
     */
    public abstract void rollback();
}

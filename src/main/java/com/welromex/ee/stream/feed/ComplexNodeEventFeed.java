package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for an instruction that constructs a document or element node around streamed content.
 * The node is started when the feed opens (processLeft) and ended when it closes (processRight);
 * what arrives in between, items and the events of streamed nodes, becomes its content. The
 * output goes to next, which starts as the result feed and which processLeft may replace, for
 * example by a validator in front of it.
 */
public abstract class ComplexNodeEventFeed extends ItemFeed {

    protected Outputter next;

    /**
     * Create the feed
     *
     * @param exp     the instruction that constructs the node
     * @param result  the feed that receives the node's events
     * @param context the dynamic context
     */
    public ComplexNodeEventFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
        next = result;
    }

    /**
     * Start the constructed node
     *
     * @param context the dynamic context
     * @throws XPathException if a dynamic error occurs
     */
    protected abstract void processLeft(XPathContext context) throws XPathException;

    /**
     * End the constructed node
     *
     * @param context the dynamic context
     * @throws XPathException if a dynamic error occurs
     */
    protected abstract void processRight(XPathContext context) throws XPathException;

    @Override
    public Outputter getNextOutputter() {
        return next;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        processLeft(getContext());
    }

    /**
     * The events of a streamed node within the content go to the output as they arrive
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        return next;
    }

    @Override
    public void endSelectedParentNode(Location location) {
    }

    @Override
    public void close() throws XPathException {
        processRight(getContext());
        super.close();
    }
}

package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A watch is registered with a WatchManager to be told about the streamed nodes it selects. For
 * a selected document or element node it may return a Receiver, which is then sent the events of
 * that node's subtree, from its start to its end; any other selected node is passed on as an item.
 */
public abstract class Watch {

    private PipelineConfiguration pipe;
    private NodeInfo anchorNode;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the node relative to which the watch selects nodes: the node at which it was started
     *
     * @param anchor the anchor node
     */
    public void setAnchorNode(NodeInfo anchor) {
        this.anchorNode = anchor;
    }

    public NodeInfo getAnchorNode() {
        return anchorNode;
    }

    /**
     * Ask whether the watch selects a node
     *
     * @param node    the streamed node, newly started
     * @param context the dynamic context
     * @return true if the node is selected
     * @throws XPathException if the test fails
     */
    public abstract boolean matches(NodeInfo node, XPathContext context) throws XPathException;

    /**
     * Prepare to receive nodes
     *
     * @param terminator used to stop the stream early, where that is allowed
     * @throws XPathException if a dynamic error occurs
     */
    public abstract void open(Terminator terminator) throws XPathException;

    /**
     * Notify the start of a selected document or element node
     *
     * @param node     the node
     * @param location the location of the node in the source
     * @return a Receiver to which the events of the node's subtree are sent, its own start event
     * included; or null if the watch needs no events
     * @throws XPathException if a dynamic error occurs
     */
    public abstract Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException;

    /**
     * Notify the end of the selected document or element node most recently started
     *
     * @param location the location of the end in the source
     * @throws XPathException if a dynamic error occurs
     */
    public abstract void endSelectedParentNode(Location location) throws XPathException;

    /**
     * Process a selected node that has no children, such as an attribute or text node
     *
     * @param item the node
     * @throws XPathException if a dynamic error occurs
     */
    public abstract void processItem(Item<?> item) throws XPathException;

    /**
     * Notify that no more nodes will be selected
     *
     * @throws XPathException if a dynamic error occurs
     */
    public abstract void close() throws XPathException;
}

package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Subclass of AbsorptionFeed that implements the fn:snapshot() function
 */
public class SnapshotFeed extends AbsorptionFeed {

    /**
     * Pending action that snapshots one streamed node. The constructor sends the node's ancestors
     * to a builder, the node's content then arrives through the gatherer, and deliver() closes the
     * ancestors and returns the copy of the node.
     */
    private class PendingSnapshotAction extends PendingItem {
        public int sequence;
        public BuilderMonitor monitor;
        public List<NodeInfo> ancestorList;

        /**
         * Save the context node and start sending its ancestor path to the builder
         *
         * @param sequence      the position of this item in the input feed
         * @param node          the node whose value is to be snapshotted
         */
        public PendingSnapshotAction(int sequence, FleetingParentNode node) throws XPathException {
            super(sequence);
            this.sequence = sequence;
            ancestorList = SnapshotFn.makeAncestorList(node);
            monitor = SnapshotFn.openAncestors(node, ancestorList, getContext());
            // Marks the next node the builder starts, which is this node, so that deliver() can
            // return it through getMarkedNode().
            monitor.markNextNode(node.getNodeKind());
        }

        /**
         * Get the gatherer to be used to collect the content of the snapshot
         * @return  a gatherer to receive the events from which the snapshot will be assembled
         */
        public Receiver getGatherer() throws XPathException {
            // The next receiver after the monitor is cast to TinyBuilder, so the monitor is
            // expected to feed a tiny-tree builder.
            TinyBuilder builder = (TinyBuilder)monitor.getNextReceiver();
            // Accumulator values are copied onto the snapshot only when this flag is set.
            // AccumulatorWatch clears it on the snapshots it creates for capturing rules.
            if (copyAccumulators) {
                return new CopyOfFeed.AccumulatorCopier(watchManager, monitor, builder);
            } else {
                return monitor;
            }
        }

        /**
         * Deliver the snapshot
         */
        public Sequence<?> deliver() throws XPathException {
            // The ancestor end events are sent before the marked node is read, so the built tree
            // is complete when it is returned.
            SnapshotFn.closeAncestors(ancestorList, monitor);
            return monitor.getMarkedNode();
        }
        
        @Override
        public void rollback() {  }
    }


    private WatchManager watchManager;
    private boolean copyAccumulators;


    /**
     * Create a trigger that will append snapshots to a feed
     * @param result     the feed to receive the snapshots
     * @param selection  the pattern selecting the nodes to be snapshotted
     * @param wm         the WatchManager
     * @param context    the XPath dynamic context
     */
    
    public static Trigger getWatch(Feed result, Pattern selection, WatchManager wm, XPathContext context) {
        SnapshotFeed action = new SnapshotFeed(wm, result, context);
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    public SnapshotFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
        // Accumulator copying is on unless setCopyAccumulators(false) is called.
        this.copyAccumulators = true;
    }

    public void setCopyAccumulators(boolean copy) {
        this.copyAccumulators = copy;
    }

    /**
     * Get a pending action that builds the snapshot of a node
     *
     * @param sequence the position of the item in the input feed
     * @param item     the node in the input feed
     * @return a new PendingItem that builds the snapshot of the node
     */
    protected PendingItem makePendingItem(int sequence, FleetingParentNode item) throws XPathException {
        return new PendingSnapshotAction(sequence, item);
    }

    @Override
    protected Sequence<?> processGroundedItem(Item item) {
        // Grounded items are snapshotted at once, without a pending action or a builder kept open
        // across events.
        return SnapshotFn.snapshotSingle(item);
    }


}

package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * A feed that takes in each item it receives whole and delivers a value computed from it. A
 * grounded item is processed at once; a streamed document or element node becomes a pending item,
 * which gathers the node's content and delivers its value when the node ends. Values are passed on
 * in the order in which their items arrived, so the value of a node waits for those of any nodes
 * that started before it.
 */
public abstract class AbsorptionFeed extends ItemFeed {

    /**
     * Entries not yet passed on, by position: a pending item until its node ends, then its value
     */
    protected final TreeMap<Integer, Entry> valuesReadyToBeOutput = new TreeMap<>();

    /**
     * The pending items whose nodes are open, innermost on top
     */
    private final Stack<PendingItem> openItems = new Stack<>();
    private int sequence = 0;

    protected static class Entry {
        final PendingItem pending;
        Sequence value;

        Entry(PendingItem pending, Sequence value) {
            this.pending = pending;
            this.value = value;
        }
    }

    /**
     * Create an absorption feed
     *
     * @param result  the feed that receives the delivered values
     * @param context the dynamic context
     */
    public AbsorptionFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Make the pending item for a streamed node
     *
     * @param sequence the position of the node among the items received
     * @param node     the node, just started
     * @return the pending item
     * @throws XPathException if a dynamic error occurs
     */
    protected abstract PendingItem makePendingItem(int sequence, FleetingParentNode node) throws XPathException;

    /**
     * Compute the value for an item that is not streamed
     *
     * @param item the item
     * @return its value
     * @throws XPathException if a dynamic error occurs
     */
    protected abstract Sequence processGroundedItem(Item item) throws XPathException;

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        if (hasFailed()) {
            return null;
        }
        int position = ++sequence;
        PendingItem pending = makePendingItem(position, node);
        openItems.push(pending);
        valuesReadyToBeOutput.put(position, new Entry(pending, null));
        return pending.getGatherer();
    }

    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        if (openItems.isEmpty()) {
            return;
        }
        PendingItem pending = openItems.pop();
        Entry entry = valuesReadyToBeOutput.get(pending.getSequence());
        if (hasFailed()) {
            pending.rollback();
            valuesReadyToBeOutput.remove(pending.getSequence());
            return;
        }
        entry.value = pending.deliver();
        flush();
    }

    @Override
    public void append(Item item) throws XPathException {
        if (hasFailed()) {
            return;
        }
        valuesReadyToBeOutput.put(++sequence, new Entry(null, processGroundedItem(item)));
        flush();
    }

    /**
     * Pass on the values at the front of the queue, up to the first that is still pending
     */
    private void flush() throws XPathException {
        while (!valuesReadyToBeOutput.isEmpty()) {
            Map.Entry<Integer, Entry> first = valuesReadyToBeOutput.firstEntry();
            if (first.getValue().value == null) {
                return;
            }
            valuesReadyToBeOutput.pollFirstEntry();
            processItems(first.getValue().value.iterate(), getNextOutputter());
        }
    }

    /**
     * Pass on the remaining values; items whose nodes never ended are abandoned
     */
    @Override
    public void close() throws XPathException {
        for (Entry entry : valuesReadyToBeOutput.values()) {
            if (entry.value == null) {
                entry.pending.rollback();
                entry.value = EmptySequence.INSTANCE;
            }
        }
        flush();
        openItems.clear();
        super.close();
    }
}

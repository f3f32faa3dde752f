// Stand-in for the engine class FocusTrackingIterator: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.value.SequenceExtent;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    private Item current;
    private int position;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    private final Deque<Item> lookahead = new ArrayDeque<>();

    @Override
    public Item next() {
        current = lookahead.isEmpty() ? base.next() : lookahead.poll();
        position = current == null ? -1 : position + 1;
        return current;
    }

    @Override
    public Item current() {
        return current;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public void close() {
        base.close();
    }

    @Override
    public void discharge() {
        base.discharge();
    }

    @Override
    public int getLength() {
        for (Item item; (item = base.next()) != null; ) {
            lookahead.add(item);
        }
        return Math.max(position, 0) + lookahead.size();
    }

    public SequenceIterator getUnderlyingIterator() {
        return base;
    }

    public boolean supportsGetLength() {
        return false;
    }

    public boolean hasNext() {
        if (lookahead.isEmpty()) {
            Item item = base.next();
            if (item == null) {
                return false;
            }
            lookahead.add(item);
        }
        return true;
    }

    public GroundedValue materialize() {
        return SequenceTool.toGroundedValue(this);
    }

    public GroundedValue getResidue() {
        getLength();
        return SequenceExtent.makeSequenceExtent(new ArrayList<>(lookahead));
    }

    public int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int max) {
        int count = 1;
        SequenceIterator preceding = node.iteratePrecedingSiblingAxis(nodeTest);
        while (count < max && preceding.next() != null) {
            count++;
        }
        return count;
    }
}

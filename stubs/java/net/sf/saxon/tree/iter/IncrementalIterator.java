// Stand-in for the engine class IncrementalIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import java.util.function.Function;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class IncrementalIterator implements SequenceIterator {

    private GNode next;
    private final Function<GNode, GNode> step;

    public IncrementalIterator(GNode start, Function<GNode, GNode> step) {
        this.step = step;
        this.next = step.apply(start);
    }

    @Override
    public Item next() {
        GNode current = next;
        if (current != null) {
            next = step.apply(current);
        }
        return current;
    }
}

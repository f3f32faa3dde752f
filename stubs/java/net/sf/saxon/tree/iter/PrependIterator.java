// Stand-in for the engine class PrependIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

public class PrependIterator implements SequenceIterator {

    private NodeInfo start;
    private final SequenceIterator base;

    public PrependIterator(NodeInfo start, SequenceIterator base) {
        this.start = start;
        this.base = base;
    }

    @Override
    public Item next() {
        if (start != null) {
            NodeInfo first = start;
            start = null;
            return first;
        }
        return base.next();
    }
}

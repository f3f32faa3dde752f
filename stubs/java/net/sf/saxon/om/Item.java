// Stand-in for the engine class Item: only what this project calls.
package net.sf.saxon.om;

public interface Item extends GroundedValue {

    @Override
    default Item head() {
        return this;
    }

    @Override
    default SequenceIterator iterate() {
        Item[] rest = {this};
        return () -> {
            Item next = rest[0];
            rest[0] = null;
            return next;
        };
    }
}

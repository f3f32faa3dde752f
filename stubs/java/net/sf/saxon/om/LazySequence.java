// Stand-in for the engine class LazySequence: only what this project calls.
package net.sf.saxon.om;

public class LazySequence implements Sequence {

    private final SequenceIterator iterator;

    public LazySequence(SequenceIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Item head() {
        Item first = iterator.next();
        iterator.close();
        return first;
    }

    @Override
    public SequenceIterator iterate() {
        return iterator;
    }
}

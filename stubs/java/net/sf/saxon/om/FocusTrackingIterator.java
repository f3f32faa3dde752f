// Stand-in for the engine class FocusTrackingIterator: only what this project calls.
package net.sf.saxon.om;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    private Item current;
    private int position;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    @Override
    public Item next() {
        current = base.next();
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
}

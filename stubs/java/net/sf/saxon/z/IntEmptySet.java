// Stand-in for the engine class IntEmptySet: only what this project calls.
package net.sf.saxon.z;

public final class IntEmptySet implements IntSet {

    private static final IntEmptySet THE_INSTANCE = new IntEmptySet();

    public static IntEmptySet getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean contains(int value) {
        return false;
    }

    @Override
    public boolean add(int value) {
        throw new UnsupportedOperationException("The empty set cannot be changed");
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public IntIterator iterator() {
        return new IntArraySet().iterator();
    }

    @Override
    public IntSet copy() {
        return this;
    }
}

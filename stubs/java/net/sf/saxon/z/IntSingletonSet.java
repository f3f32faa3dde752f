// Stand-in for the engine class IntSingletonSet: only what this project calls.
package net.sf.saxon.z;

public class IntSingletonSet implements IntSet {

    private final int value;

    public IntSingletonSet(int value) {
        this.value = value;
    }

    @Override
    public boolean contains(int value) {
        return this.value == value;
    }

    @Override
    public boolean add(int value) {
        throw new UnsupportedOperationException("A singleton set cannot be changed");
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public IntIterator iterator() {
        IntArraySet set = new IntArraySet();
        set.add(value);
        return set.iterator();
    }

    @Override
    public IntSet copy() {
        return this;
    }
}

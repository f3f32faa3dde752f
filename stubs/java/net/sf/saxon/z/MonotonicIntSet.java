// Stand-in for the engine class MonotonicIntSet: only what this project calls.
package net.sf.saxon.z;

import java.util.Arrays;

public class MonotonicIntSet implements IntSet {

    private int[] contents = new int[4];
    private int used = 0;

    @Override
    public boolean contains(int value) {
        return Arrays.binarySearch(contents, 0, used, value) >= 0;
    }

    @Override
    public boolean add(int value) {
        if (used > 0) {
            int last = contents[used - 1];
            if (value == last) {
                return false;
            } else if (value < last) {
                throw new UnsupportedOperationException("Values must be added in ascending order");
            }
        }
        if (used == contents.length) {
            contents = Arrays.copyOf(contents, used * 2);
        }
        contents[used++] = value;
        return true;
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator() {
            int next = 0;

            @Override
            public boolean hasNext() {
                return next < used;
            }

            @Override
            public int next() {
                return contents[next++];
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        return used;
    }

    @Override
    public IntSet copy() {
        MonotonicIntSet copy = new MonotonicIntSet();
        copy.contents = Arrays.copyOf(contents, Math.max(used, 4));
        copy.used = used;
        return copy;
    }
}

// Stand-in for the engine class IntArraySet: only what this project calls.
package net.sf.saxon.z;

import java.util.Iterator;
import java.util.TreeSet;

public class IntArraySet implements IntSet {

    private final TreeSet<Integer> set = new TreeSet<>();

    public IntArraySet() {
    }

    public IntArraySet(IntSet input) {
        for (IntIterator it = input.iterator(); it.hasNext(); ) {
            set.add(it.next());
        }
    }

    @Override
    public boolean contains(int value) {
        return set.contains(value);
    }

    @Override
    public boolean add(int value) {
        return set.add(value);
    }

    @Override
    public IntIterator iterator() {
        Iterator<Integer> values = set.iterator();
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public int next() {
                return values.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public IntSet copy() {
        return new IntArraySet(this);
    }
}

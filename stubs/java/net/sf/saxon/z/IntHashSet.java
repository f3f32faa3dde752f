// Stand-in for the engine class IntHashSet: only what this project calls.
package net.sf.saxon.z;

import java.util.HashSet;
import java.util.Iterator;

public class IntHashSet implements IntSet {

    private final HashSet<Integer> set;

    public IntHashSet() {
        set = new HashSet<>();
    }

    public IntHashSet(int capacity) {
        set = new HashSet<>(capacity);
    }

    public boolean add(int value) {
        return set.add(value);
    }

    @Override
    public boolean contains(int value) {
        return set.contains(value);
    }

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
        return set.isEmpty();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean intersects(IntSet other) {
        for (Integer value : set) {
            if (other.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntHashSet && ((IntHashSet) other).set.equals(set);
    }

    @Override
    public int hashCode() {
        return set.hashCode();
    }

    @Override
    public IntSet copy() {
        IntHashSet copy = new IntHashSet();
        copy.set.addAll(set);
        return copy;
    }
}

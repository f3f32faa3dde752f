// Stand-in for the engine class IntSet: only what this project calls.
package net.sf.saxon.z;

public interface IntSet {

    boolean contains(int value);

    boolean add(int value);

    boolean isEmpty();

    int size();

    IntIterator iterator();

    IntSet copy();

    default IntSet union(IntSet other) {
        IntArraySet result = new IntArraySet(this);
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            result.add(it.next());
        }
        return result;
    }

    default IntSet intersect(IntSet other) {
        IntHashSet result = new IntHashSet();
        for (IntIterator it = iterator(); it.hasNext(); ) {
            int value = it.next();
            if (other.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    default boolean intersects(IntSet other) {
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            if (contains(it.next())) {
                return true;
            }
        }
        return false;
    }
}

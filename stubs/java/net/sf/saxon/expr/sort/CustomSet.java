// Stand-in for the engine class CustomSet: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.AtomicSequence;

public class CustomSet<T extends AtomicSequence> {

    private final CustomMap<T, T> map;

    public CustomSet(SimpleTypeComparison comparer) {
        map = new CustomMap<>(comparer);
    }

    public boolean add(T value) {
        if (map.containsKey(value)) {
            return false;
        }
        map.put(value, value);
        return true;
    }
}

// Stand-in for the engine class CustomMap: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;

public class CustomMap<K extends AtomicSequence, V> {

    private final SimpleTypeComparison comparer;
    private final List<K> keys = new ArrayList<>();
    private final List<V> values = new ArrayList<>();

    public CustomMap(SimpleTypeComparison comparer) {
        this.comparer = comparer;
    }

    private int indexOf(AtomicSequence key) {
        for (int i = 0; i < keys.size(); i++) {
            if (comparer.equal(keys.get(i), key)) {
                return i;
            }
        }
        return -1;
    }

    public void put(K key, V value) {
        int i = indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public V get(AtomicSequence key) {
        int i = indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public boolean containsKey(AtomicSequence key) {
        return indexOf(key) >= 0;
    }

    public Collection<V> values() {
        return values;
    }
}

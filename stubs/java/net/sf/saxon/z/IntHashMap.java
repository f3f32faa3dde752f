// Stand-in for the engine class IntHashMap: only what this project calls.
package net.sf.saxon.z;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class IntHashMap<T> {

    private final HashMap<Integer, T> map;

    public IntHashMap() {
        map = new HashMap<>();
    }

    public IntHashMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public T get(int key) {
        return map.get(key);
    }

    public T put(int key, T value) {
        return map.put(key, value);
    }

    public Collection<T> valueSet() {
        return map.values();
    }

    public IntIterator keyIterator() {
        Iterator<Integer> keys = map.keySet().iterator();
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return keys.hasNext();
            }

            @Override
            public int next() {
                return keys.next();
            }
        };
    }

    public Iterator<T> valueIterator() {
        return map.values().iterator();
    }

    public int size() {
        return map.size();
    }

    public IntSet keySet() {
        IntHashSet keys = new IntHashSet(map.size());
        for (Integer key : map.keySet()) {
            keys.add(key);
        }
        return keys;
    }
}

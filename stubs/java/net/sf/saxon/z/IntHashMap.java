// Stand-in for the engine class IntHashMap: only what this project calls.
package net.sf.saxon.z;

import java.util.HashMap;

public class IntHashMap<T> {

    private final HashMap<Integer, T> map;

    public IntHashMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public T get(int key) {
        return map.get(key);
    }

    public void put(int key, T value) {
        map.put(key, value);
    }
}

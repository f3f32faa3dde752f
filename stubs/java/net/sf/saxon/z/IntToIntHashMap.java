// Stand-in for the engine class IntToIntHashMap: only what this project calls.
package net.sf.saxon.z;

import java.util.HashMap;

public class IntToIntHashMap {

    private final HashMap<Integer, Integer> map = new HashMap<>();
    private final int defaultValue = Integer.MAX_VALUE;

    public void put(int key, int value) {
        map.put(key, value);
    }

    public int get(int key) {
        return map.getOrDefault(key, defaultValue);
    }
}

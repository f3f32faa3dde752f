// Stand-in for the engine class IntToIntHashMap: only what this project calls.
package net.sf.saxon.z;

import java.util.HashMap;

public class IntToIntHashMap implements IntToIntMap {

    private final HashMap<Integer, Integer> map = new HashMap<>();
    private final int defaultValue = Integer.MAX_VALUE;

    public IntToIntHashMap() {
    }

    /**
     * This stub ignores the capacity, unlike the library's map, which uses it to size its initial
     * table; lookups and results are the same either way.
     */
    public IntToIntHashMap(int capacity) {
    }

    @Override
    public void put(int key, int value) {
        map.put(key, value);
    }

    @Override
    public int get(int key) {
        return map.getOrDefault(key, defaultValue);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }
}

// Stand-in for the engine class IntToIntArrayMap: only what this project calls.
package net.sf.saxon.z;

public class IntToIntArrayMap extends IntToIntHashMap {

    public IntToIntArrayMap(int capacity) {
        super(capacity);
    }
}

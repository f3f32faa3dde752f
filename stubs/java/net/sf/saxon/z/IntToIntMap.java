// Stand-in for the engine class IntToIntMap: only what this project calls.
package net.sf.saxon.z;

public interface IntToIntMap {
    int get(int key);

    int size();

    int getDefaultValue();

    void put(int key, int value);
}

// Stand-in for the engine class Shape: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.str.UnicodeString;

public class Shape {

    final UnicodeString[] keys;

    public Shape(UnicodeString... keys) {
        this.keys = keys;
    }

    int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].toString().equals(key)) {
                return i;
            }
        }
        return -1;
    }
}

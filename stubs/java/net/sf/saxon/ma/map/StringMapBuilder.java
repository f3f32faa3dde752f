// Stand-in for the engine class StringMapBuilder: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.str.UnicodeString;

public class StringMapBuilder {

    private final DictionaryMap map = new DictionaryMap();

    public StringMapBuilder(int size) {
    }

    public void put(UnicodeString key, GroundedValue value) {
        map.initialPut(key.toString(), value);
    }

    public MapItem getCompletedMapConfidently() {
        return map;
    }
}

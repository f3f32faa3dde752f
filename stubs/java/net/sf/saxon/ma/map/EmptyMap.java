// Stand-in for the engine class EmptyMap: only what this project calls.
package net.sf.saxon.ma.map;

import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public class EmptyMap extends MapItem {

    public static final EmptyMap INSTANCE_40 = new EmptyMap();

    @Override
    public GroundedValue get(AtomicValue key) {
        return null;
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        return List.of();
    }

    @Override
    public MapItem remove(AtomicValue key) {
        return this;
    }
}

// Stand-in for the engine class SingleEntryMap: only what this project calls.
package net.sf.saxon.ma.map;

import java.util.Collections;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public class SingleEntryMap extends MapItem {

    private final AtomicValue key;
    private final GroundedValue value;

    public SingleEntryMap(AtomicValue key, GroundedValue value, int version) {
        this.key = key;
        this.value = value;
    }

    @Override
    public GroundedValue get(AtomicValue k) {
        return EmptyMap.INSTANCE_40.put(key, value).get(k);
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        return Collections.singletonList(new KeyValuePair(key, value));
    }

    @Override
    public MapItem remove(AtomicValue k) {
        return EmptyMap.INSTANCE_40.put(key, value).remove(k);
    }
}

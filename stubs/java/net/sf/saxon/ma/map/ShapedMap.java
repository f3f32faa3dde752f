// Stand-in for the engine class ShapedMap: only what this project calls.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class ShapedMap extends MapItem {

    private final Shape shape;
    private final GroundedValue[] values;

    public ShapedMap(Shape shape, GroundedValue... values) {
        this.shape = shape;
        this.values = values;
    }

    public void initialPut(int slot, GroundedValue value) {
        values[slot] = value;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        int slot = key instanceof StringValue ? shape.indexOf(key.getStringValue()) : -1;
        return slot < 0 ? null : values[slot];
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                pairs.add(new KeyValuePair(new StringValue(shape.keys[i].toString()), values[i]));
            }
        }
        return pairs;
    }

    @Override
    public MapItem remove(AtomicValue key) {
        int slot = key instanceof StringValue ? shape.indexOf(key.getStringValue()) : -1;
        if (slot < 0) {
            return this;
        }
        GroundedValue[] rest = values.clone();
        rest[slot] = null;
        return new ShapedMap(shape, rest);
    }
}

// Stand-in for the engine class MapItem: only what this project calls.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Genre;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

public abstract class MapItem implements Item {

    public abstract GroundedValue get(AtomicValue key);

    public abstract Iterable<KeyValuePair> keyValuePairs();

    public abstract MapItem remove(AtomicValue key);

    @Override
    public Genre getGenre() {
        return Genre.MAP;
    }

    public boolean isEmpty() {
        return !keyValuePairs().iterator().hasNext();
    }

    public MapItem put(AtomicValue key, GroundedValue value) {
        MapItem base = this;
        return new MapItem() {
            // Keys match only when both string value and Java class agree, whereas Saxon's
            // same-key rule also equates numerically equal keys of different types, such as 1 and
            // 1.0.
            private boolean same(AtomicValue k) {
                return k.getStringValue().equals(key.getStringValue()) && k.getClass() == key.getClass();
            }

            @Override
            public GroundedValue get(AtomicValue k) {
                return same(k) ? value : base.get(k);
            }

            @Override
            public Iterable<KeyValuePair> keyValuePairs() {
                List<KeyValuePair> pairs = new ArrayList<>();
                for (KeyValuePair pair : base.keyValuePairs()) {
                    if (!same(pair.key())) {
                        pairs.add(pair);
                    }
                }
                pairs.add(new KeyValuePair(key, value));
                return pairs;
            }

            @Override
            public MapItem remove(AtomicValue k) {
                return same(k) ? base.remove(k) : base.remove(k).put(key, value);
            }
        };
    }
}

package com.welromex.xsltextn.pedigree;

import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

/**
 * A map item that delegates every operation to a base map. Subclasses override the operations
 * whose results they adapt, such as maps that carry a label.
 */
public class DelegatingMapItem extends MapItem {

    private final MapItem base;

    public DelegatingMapItem(MapItem base) {
        this.base = base;
    }

    /**
     * Get the map to which operations are delegated
     * @return the base map
     */
    public MapItem getBaseItem() {
        return base;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        return base.get(key);
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        return base.keyValuePairs();
    }

    @Override
    public MapItem remove(AtomicValue key) {
        return base.remove(key);
    }
}

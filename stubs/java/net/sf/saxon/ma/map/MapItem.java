// Stand-in for the engine class MapItem: only what this project calls.
package net.sf.saxon.ma.map;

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
}

// Stand-in for the engine class ArrayItem: only what this project calls.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.om.Genre;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.z.IntSet;

public abstract class ArrayItem implements Item {

    public abstract GroundedValue get(int index);

    public abstract GroundedValue getIfPresent(int index);

    public abstract int arrayLength();

    public abstract Iterable<GroundedValue> members();

    public abstract ArrayItem remove(int index);

    public abstract ArrayItem removeSeveral(IntSet positions);

    public abstract ArrayItem subArray(int start, int end);

    @Override
    public Genre getGenre() {
        return Genre.ARRAY;
    }
}

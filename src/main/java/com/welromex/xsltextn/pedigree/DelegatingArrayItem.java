package com.welromex.xsltextn.pedigree;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.z.IntSet;

/**
 * An array item that delegates every operation to a base array. Subclasses override the
 * operations whose results they adapt, such as arrays that carry a label.
 */
public class DelegatingArrayItem extends ArrayItem {

    private final ArrayItem base;

    public DelegatingArrayItem(ArrayItem base) {
        this.base = base;
    }

    /**
     * Get the array to which operations are delegated
     * @return the base array
     */
    public ArrayItem getBaseItem() {
        return base;
    }

    @Override
    public GroundedValue get(int index) {
        return base.get(index);
    }

    @Override
    public GroundedValue getIfPresent(int index) {
        return base.getIfPresent(index);
    }

    @Override
    public int arrayLength() {
        return base.arrayLength();
    }

    @Override
    public Iterable<GroundedValue> members() {
        return base.members();
    }

    @Override
    public ArrayItem remove(int index) {
        return base.remove(index);
    }

    @Override
    public ArrayItem removeSeveral(IntSet positions) {
        return base.removeSeveral(positions);
    }

    @Override
    public ArrayItem subArray(int start, int end) {
        return base.subArray(start, end);
    }
}

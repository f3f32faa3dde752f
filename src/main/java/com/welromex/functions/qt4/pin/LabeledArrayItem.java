/*
 * Wraps an array with a label map and labels every member value read through it. get,
 * getIfPresent, members, remove, removeSeveral and subArray all pass members through
 * LabeledMapItem.adaptValue with this array as parent and the member's 1-based position as key, so
 * navigation labels point back here. The arrays returned by remove, removeSeveral and subArray are
 * plain SimpleArrayItems, unlabeled themselves, whose members keep labels naming their positions
 * in this array.
 */
package com.welromex.functions.qt4.pin;

import com.welromex.xsltextn.pedigree.DelegatingArrayItem;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.z.IntSet;

public class LabeledArrayItem extends DelegatingArrayItem implements LabeledItem {

    MapItem label;

    public LabeledArrayItem(ArrayItem base, MapItem label) {
        super(base);
        this.label = label;
    }

    @Override
    public ArrayItem getSubject() {
        return getBaseItem();
    }

    /**
     * Make a pinned array item
     *
     * @param base the array being pinned
     * @return the corresponding pinned array
     */

    public static LabeledArrayItem makePinnedArrayItem(ArrayItem base) {
        // Pinning attaches the shared PIN_LABEL; LabelTool.addLabel unwraps an existing labeled
        // array before relabeling, so labels do not nest.
        return new LabeledArrayItem(base, LabelTool.PIN_LABEL);
    }


    /**
     * Get an item at a given array position
     * @param index the position of the required item. This can be assumed to be in range (0 <= index < arraySize())
     * @return the item at this position
     */
    @Override
    public GroundedValue get(int index) {
        GroundedValue base = super.get(index);
        // Array indexes here are 0-based but label positions are 1-based, so index 2 is labeled
        // position 3.
        return adaptValue(index + 1, base);
    }

    @Override
    public GroundedValue getIfPresent(int index) {
        GroundedValue base = super.getIfPresent(index);
        if (base == null) {
            return null;
        }
        return adaptValue(index + 1, base);
    }

    @Override
    public Iterable<GroundedValue> members() {
        List<GroundedValue> adapted = new ArrayList<>();
        int p = 0;
        for (GroundedValue base : getBaseItem().members()) {
            // The counter is pre-incremented so the first member gets position 1.
            adapted.add(LabeledMapItem.adaptValue(
                    this, Int64Value.makeIntegerValue(++p), base));
        }
        return adapted;
    }

    private GroundedValue adaptValue(int position, GroundedValue base) {
        return LabeledMapItem.adaptValue(this, Int64Value.makeIntegerValue(position), base);
    }

    @Override
    public ArrayItem remove(int position) {
        List<GroundedValue> remainingMembers = new ArrayList<>(arrayLength() - 1);
        int p = 0;
        for (GroundedValue base : getBaseItem().members()) {
            // position is 0-based; kept members carry their original position, so remove(1) on [a,
            // b, c] yields members labeled 1 and 3.
            if (p != position) {
                remainingMembers.add(adaptValue(p + 1, base));
            }
            p++;
        }
        return new SimpleArrayItem(remainingMembers);
    }

    @Override
    public ArrayItem removeSeveral(IntSet positions) {
        List<GroundedValue> remainingMembers = new ArrayList<>(arrayLength());
        int p = 0;
        for (GroundedValue base : getBaseItem().members()) {
            if (!positions.contains(p)) {
                remainingMembers.add(adaptValue(p + 1, base));
            }
            p++;
        }
        return new SimpleArrayItem(remainingMembers);
    }

    @Override
    public ArrayItem subArray(int start, int end) {
        List<GroundedValue> subMembers = new ArrayList<>(end - start);
        // Labels continue the numbering of this array: subArray(2, 4) labels its first member
        // position 3.
        int p = start + 1;
        for (GroundedValue sm : super.subArray(start, end).members()) {

            GroundedValue adapted = adaptValue(p, sm);
            subMembers.add(adapted);
            p++;
        }
        return new SimpleArrayItem(subMembers);
    }

    @Override
    public MapItem getLabel() {
        return label;
    }


    @Override
    public ArrayItem getBaseItem() {
        return super.getBaseItem();
    }

    @Override
    public String toString() {
        // The pilcrow prefix marks the array as labeled in debug output.
        return "¶" + getBaseItem().toString();
    }


}

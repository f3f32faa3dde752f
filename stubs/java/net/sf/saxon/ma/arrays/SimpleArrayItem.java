// Stand-in for the engine class SimpleArrayItem: only what this project calls.
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.z.IntSet;

public class SimpleArrayItem extends ArrayItem {

    public static final SimpleArrayItem EMPTY_ARRAY = new SimpleArrayItem(new ArrayList<>());

    private final List<GroundedValue> members;

    public SimpleArrayItem(List<GroundedValue> members) {
        this.members = members;
    }

    @Override
    public GroundedValue get(int index) {
        return members.get(index);
    }

    @Override
    public GroundedValue getIfPresent(int index) {
        return index >= 0 && index < members.size() ? members.get(index) : null;
    }

    @Override
    public int arrayLength() {
        return members.size();
    }

    @Override
    public Iterable<GroundedValue> members() {
        return members;
    }

    @Override
    public ArrayItem remove(int index) {
        List<GroundedValue> rest = new ArrayList<>(members);
        rest.remove(index);
        return new SimpleArrayItem(rest);
    }

    @Override
    public ArrayItem removeSeveral(IntSet positions) {
        List<GroundedValue> rest = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            if (!positions.contains(i)) {
                rest.add(members.get(i));
            }
        }
        return new SimpleArrayItem(rest);
    }

    @Override
    public ArrayItem subArray(int start, int end) {
        return new SimpleArrayItem(new ArrayList<>(members.subList(start, end)));
    }
}

/*
 * Wraps maps and arrays with LabelTool.addLabel and checks the label on the result and on values
 * fetched through it. Each fetched member is labeled with its parent and its key, and relabeling
 * replaces the label instead of adding a wrapper. The path and ancestors functions in the pin
 * label walk from a nested value back to the root.
 */
package com.welromex.functions.qt4.pin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class LabelToolTest {

    private static StringValue s(String v) {
        return new StringValue(v);
    }

    /**
     * A two-entry map in which a holds the string x and b holds an array of p and q, giving one
     * nested level for the navigation test.
     */
    private static MapItem sample() {
        ArrayItem inner = new SimpleArrayItem(List.of(s("p"), s("q")));
        return new ShapedMap(new Shape(new Twine8("a"), new Twine8("b")), s("x"), inner);
    }

    private static List<String> strings(GroundedValue value) {
        List<String> out = new ArrayList<>();
        value.asIterable().forEach(i -> out.add(i.getStringValue()));
        return out;
    }

    @Test
    void labeledMapKeepsEntriesAndGivesLabelBack() {
        MapItem map = sample();
        Item labeled = LabelTool.addLabel(map, LabelTool.PIN_LABEL);
        assertSame(LabelTool.PIN_LABEL, labeled.getLabel());

        Item x = ((MapItem) labeled).get(s("a")).head();
        assertEquals("x", x.getStringValue());
        // The child's label points back to the labeled wrapper rather than the bare map, and it
        // records the child's key.
        assertSame(labeled, x.getLabel().get(s("parent")));
        assertEquals("a", x.getLabel().get(s("key")).head().getStringValue());

        // relabeling replaces the label on the same map instead of stacking wrappers
        MapItem other = new ShapedMap(new Shape(new Twine8("note")), s("n"));
        Item relabeled = LabelTool.addLabel(labeled, other);
        assertSame(other, relabeled.getLabel());
        // The subject is the original map, not the first labeled wrapper.
        assertSame(map, ((LabeledItem) relabeled).getSubject());
    }

    @Test
    void labeledArrayKeysMembersByPosition() {
        ArrayItem array = new SimpleArrayItem(List.of(s("x"), s("y")));
        ArrayItem labeled = (ArrayItem) LabelTool.addLabel(array, LabelTool.PIN_LABEL);
        assertSame(LabelTool.PIN_LABEL, labeled.getLabel());

        // get takes a zero-based index, so 1 fetches the second member y, while the keys in member
        // labels are one-based strings.
        Item y = labeled.get(1).head();
        assertEquals("y", y.getStringValue());
        assertSame(labeled, y.getLabel().get(s("parent")));
        List<String> keys = new ArrayList<>();
        for (GroundedValue member : labeled.members()) {
            keys.add(member.head().getLabel().get(s("key")).head().getStringValue());
        }
        assertEquals(List.of("1", "2"), keys);
    }

    @Test
    void navigationLabelGivesPathAndAncestors() throws Exception {
        Item root = LabelTool.addLabel(sample(), LabelTool.PIN_LABEL);
        Item inner = ((MapItem) root).get(s("b")).head();
        Item q = ((ArrayItem) inner).get(1).head();

        // Both navigation entries are function items that take no arguments and are called here
        // with a null context; from q the path is the key b, then 2, starting from the root.
        Sequence path = ((FunctionItem) q.getLabel().get(s("path"))).call(null, new Sequence[0]);
        assertEquals(List.of("b", "2"), strings((GroundedValue) path));
        Sequence ancestors = ((FunctionItem) q.getLabel().get(s("ancestors"))).call(null, new Sequence[0]);
        List<Item> found = new ArrayList<>();
        ((GroundedValue) ancestors).asIterable().forEach(found::add);
        // Ancestors run from the nearest one, the array, out to the labeled root.
        assertEquals(List.of(inner, root), found);
    }
}

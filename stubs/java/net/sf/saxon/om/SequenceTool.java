// Stand-in for the engine class SequenceTool: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SequenceTool {

    public static Sequence[] fromItems(Item... items) {
        return Arrays.copyOf(items, items.length, Sequence[].class);
    }

    public static GroundedValue toGroundedValue(SequenceIterator iterator) {
        List<Item> items = new ArrayList<>();
        for (Item item; (item = iterator.next()) != null; ) {
            items.add(item);
        }
        return SequenceExtent.makeSequenceExtent(items);
    }

    public static void supply(SequenceIterator iter, ItemConsumer<? super Item> consumer) throws XPathException {
        for (Item item; (item = iter.next()) != null; ) {
            consumer.accept(item);
        }
    }

    public static AttributeMap attributeMapFromList(List<AttributeInfo> list) {
        List<AttributeInfo> copy = new ArrayList<>(list);
        return copy::iterator;
    }

    public static Sequence[] makeSequenceArray(int length) {
        return new Sequence[length];
    }

    public static Item itemAt(GroundedValue value, int index) {
        SequenceIterator iter = value.iterate();
        Item item = iter.next();
        for (int i = 0; i < index && item != null; i++) {
            item = iter.next();
        }
        return index < 0 ? null : item;
    }
}

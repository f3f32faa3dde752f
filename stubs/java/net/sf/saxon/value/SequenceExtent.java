// Stand-in for the engine class SequenceExtent: only what this project calls.
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public abstract class SequenceExtent implements GroundedValue {

    public static GroundedValue makeSequenceExtent(List<? extends Item> input) {
        return new Of<>(new ArrayList<>(input));
    }

    public static class Of<T extends Item> extends SequenceExtent {

        private final List<T> items;

        public Of(List<T> items) {
            this.items = items;
        }

        @Override
        public T head() {
            return items.isEmpty() ? null : items.get(0);
        }

        @Override
        public SequenceIterator iterate() {
            Iterator<T> it = items.iterator();
            return () -> it.hasNext() ? it.next() : null;
        }
    }

    public static SequenceExtent from(SequenceIterator iter) {
        List<Item> items = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return new Of<>(items);
    }

    public int getLength() {
        int n = 0;
        SequenceIterator iter = iterate();
        while (iter.next() != null) {
            n++;
        }
        return n;
    }

    public Item itemAt(int n) {
        SequenceIterator iter = iterate();
        Item item = iter.next();
        for (int i = 0; i < n && item != null; i++) {
            item = iter.next();
        }
        return item;
    }
}

// Stand-in for the engine class ListIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public abstract class ListIterator<T extends Item> implements SequenceIterator {

    private final List<T> list;
    private int index = 0;

    protected ListIterator(List<T> list) {
        this.list = list;
    }

    @Override
    public T next() {
        return index < list.size() ? list.get(index++) : null;
    }

    public static class Of<T extends Item> extends ListIterator<T> {

        public Of(List<T> list) {
            super(list);
        }
    }
}

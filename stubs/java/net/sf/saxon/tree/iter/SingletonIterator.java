// Stand-in for the engine class SingletonIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class SingletonIterator<T extends Item> implements SequenceIterator {

    private T item;

    private SingletonIterator(T item) {
        this.item = item;
    }

    public static <T extends Item> SingletonIterator<T> makeIterator(T item) {
        return new SingletonIterator<>(item);
    }

    @Override
    public T next() {
        T result = item;
        item = null;
        return result;
    }
}

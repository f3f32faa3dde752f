// Stand-in for the engine class SingleAtomicIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.value.AtomicValue;

public class SingleAtomicIterator<T extends AtomicValue> implements AtomicIterator {

    private T item;

    private SingleAtomicIterator(T item) {
        this.item = item;
    }

    public static <T extends AtomicValue> SingleAtomicIterator<T> makeIterator(T item) {
        return new SingleAtomicIterator<>(item);
    }

    @Override
    public T next() {
        T result = item;
        item = null;
        return result;
    }
}

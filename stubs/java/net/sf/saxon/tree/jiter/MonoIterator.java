// Stand-in for the engine class MonoIterator: only what this project calls.
package net.sf.saxon.tree.jiter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MonoIterator<T> implements Iterator<T> {

    private T item;
    private boolean done;

    public MonoIterator(T item) {
        this.item = item;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public T next() {
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        T result = item;
        item = null;
        return result;
    }
}

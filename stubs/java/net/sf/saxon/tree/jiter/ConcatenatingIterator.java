// Stand-in for the engine class ConcatenatingIterator: only what this project calls.
package net.sf.saxon.tree.jiter;

import java.util.Iterator;
import java.util.function.Supplier;

public class ConcatenatingIterator<E> implements Iterator<E> {
    private Iterator<? extends E> active;
    private Supplier<Iterator<? extends E>> second;

    public ConcatenatingIterator(Iterator<? extends E> first, Supplier<Iterator<? extends E>> second) {
        this.active = first;
        this.second = second;
    }

    @Override
    public boolean hasNext() {
        if (!active.hasNext() && second != null) {
            active = second.get();
            second = null;
        }
        return active.hasNext();
    }

    @Override
    public E next() {
        hasNext();
        return active.next();
    }
}

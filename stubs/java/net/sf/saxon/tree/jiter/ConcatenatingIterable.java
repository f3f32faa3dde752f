// Stand-in for the engine class ConcatenatingIterable: only what this project calls.
package net.sf.saxon.tree.jiter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConcatenatingIterable<T> implements Iterable<T> {

    private final Iterable<? extends T> first;
    private final Iterable<? extends T> second;

    public ConcatenatingIterable(Iterable<? extends T> first, Iterable<? extends T> second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Copies both sources eagerly into a list, where the engine's version chains them lazily.
     */
    @Override
    public Iterator<T> iterator() {
        List<T> all = new ArrayList<>();
        first.forEach(all::add);
        second.forEach(all::add);
        return all.iterator();
    }
}

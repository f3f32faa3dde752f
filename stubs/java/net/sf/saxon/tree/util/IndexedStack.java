// Stand-in for the engine class IndexedStack: only what this project calls.
package net.sf.saxon.tree.util;

import java.util.ArrayList;
import java.util.List;

public class IndexedStack<T> {

    private final List<T> list = new ArrayList<>();

    public void push(T value) {
        list.add(value);
    }

    public T get(int index) {
        return list.get(index);
    }

    public void set(int index, T value) {
        list.set(index, value);
    }

    public int size() {
        return list.size();
    }
}

// Stand-in for the engine class ManualIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import java.util.function.Supplier;

import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;

public class ManualIterator implements FocusIterator {

    private Item item;
    private int position;

    public ManualIterator() {
    }

    public ManualIterator(Item value) {
        this(value, 1);
    }

    public ManualIterator(Item value, int position) {
        this.item = value;
        this.position = position;
    }

    public void setContextItem(Item value) {
        this.item = value;
    }

    public void incrementPosition() {
        position++;
    }

    @Override
    public Item next() {
        return null;
    }

    @Override
    public Item current() {
        return item;
    }

    @Override
    public int position() {
        return position;
    }

    private Supplier<Integer> lengthFinder;

    public void setLengthFinder(Supplier<Integer> finder) {
        lengthFinder = finder;
    }

    @Override
    public int getLength() {
        return lengthFinder == null ? position : lengthFinder.get();
    }
}

// Stand-in for the engine class EmptyIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class EmptyIterator implements SequenceIterator {

    public static final EmptyIterator INSTANCE = new EmptyIterator();

    @Override
    public Item next() {
        return null;
    }
}

// Stand-in for the engine class GroundedValue: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public interface GroundedValue extends Sequence {

    default Iterable<? extends Item> asIterable() {
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = iterate();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return items;
    }

    default boolean effectiveBooleanValue() throws XPathException {
        Item first = head();
        return first != null && first.effectiveBooleanValue();
    }
}

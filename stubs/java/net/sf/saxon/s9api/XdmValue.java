// Stand-in for the engine class XdmValue: only what this project calls.
package net.sf.saxon.s9api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class XdmValue implements Iterable<XdmItem> {

    private final GroundedValue value;

    protected XdmValue(GroundedValue value) {
        this.value = value;
    }

    public static XdmValue wrap(Sequence value) {
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = value.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return items.size() == 1 ? wrapItem(items.get(0)) : new XdmValue(new SequenceExtent.Of<>(items));
    }

    private static XdmItem wrapItem(Item item) {
        // Nodes become plain XdmItem here, not XdmNode, because this stub's XdmNode does not
        // extend XdmItem.
        return item instanceof AtomicValue ? new XdmAtomicValue((AtomicValue) item) : new XdmItem(item);
    }

    public GroundedValue getUnderlyingValue() {
        return value;
    }

    @Override
    public Iterator<XdmItem> iterator() {
        List<XdmItem> items = new ArrayList<>();
        SequenceIterator iter = value.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(wrapItem(item));
        }
        return items.iterator();
    }
}

// Stand-in for the engine class GroundedValue: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.str.StringView;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;

public interface GroundedValue extends Sequence {

    default Item itemAt(int n) {
        SequenceIterator iter = iterate();
        Item item = iter.next();
        for (int i = 0; i < n && item != null; i++) {
            item = iter.next();
        }
        return item;
    }

    default GroundedValue materialize() throws XPathException {
        return this;
    }

    default UnicodeString getUnicodeStringValue() {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = iterate();
        for (Item item; (item = iter.next()) != null; ) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(item.getUnicodeStringValue());
        }
        return StringView.of(sb.toString());
    }

    default Iterable<? extends Item> asIterable() {
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = iterate();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return items;
    }

    /**
     * Only the first item counts here, so two atomic values give the first one's value; the XPath
     * rule the engine follows raises FORG0006 when a sequence of two or more items starts with an
     * atomic value.
     */
    default boolean effectiveBooleanValue() throws XPathException {
        Item first = head();
        return first != null && first.effectiveBooleanValue();
    }
}

// Stand-in for the engine class Err: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.value.AtomicValue;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.str.UnicodeString;

public class Err {

    public static String wrap(CharSequence value, int valueType) {
        return valueType == ELEMENT ? "<" + value + ">" : valueType == ATTRIBUTE ? "@" + value : "\"" + value + "\"";
    }

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 3;

    public static String wrap(CharSequence value) {
        return wrap(value, VALUE);
    }

    public static String wrap(UnicodeString value, int valueType) {
        return wrap(value.toString(), valueType);
    }

    public static String wrap(UnicodeString value) {
        return wrap(value.toString(), VALUE);
    }

    public static String depict(Item item) {
        return item instanceof AtomicValue ? wrap(item.getStringValue(), VALUE) : item.toString();
    }

    public static String depictSequence(Sequence seq) {
        StringBuilder sb = new StringBuilder("(");
        SequenceIterator iter = seq.iterate();
        Item item;
        while ((item = iter.next()) != null) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(item.getStringValue());
        }
        return sb.append(")").toString();
    }
}

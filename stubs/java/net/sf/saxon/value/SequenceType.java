// Stand-in for the engine class SequenceType: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

public class SequenceType {

    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING);
    public static final SequenceType SINGLE_BOOLEAN = new SequenceType(BuiltInAtomicType.BOOLEAN);
    public static final SequenceType SINGLE_ITEM = new SequenceType(AnyItemType.getInstance());
    public static final SequenceType SINGLE_FUNCTION = new SequenceType(AnyFunctionType.INSTANCE);
    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance());

    private final ItemType primaryType;

    private SequenceType(ItemType primaryType) {
        this.primaryType = primaryType;
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }
}

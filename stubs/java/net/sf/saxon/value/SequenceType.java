// Stand-in for the engine class SequenceType: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.TypeHierarchy;

public class SequenceType {

    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING);
    public static final SequenceType SINGLE_BOOLEAN = new SequenceType(BuiltInAtomicType.BOOLEAN);
    public static final SequenceType SINGLE_ITEM = new SequenceType(AnyItemType.getInstance());
    public static final SequenceType SINGLE_FUNCTION = new SequenceType(AnyFunctionType.INSTANCE);
    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);

    private final ItemType primaryType;
    private final int cardinality;

    private SequenceType(ItemType primaryType) {
        this(primaryType, StaticProperty.EXACTLY_ONE);
    }

    public SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public int getCardinality() {
        return cardinality;
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public static final SequenceType SINGLE_NODE = new SequenceType(AnyXNodeType.getInstance(), StaticProperty.EXACTLY_ONE);

    public static final SequenceType OPTIONAL_NODE = new SequenceType(AnyXNodeType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);

    public static final SequenceType NON_EMPTY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ONE | StaticProperty.ALLOWS_MANY);

    public static final SequenceType ATOMIC_SEQUENCE =
            new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE);

    public static SequenceType optional(ItemType type) {
        return new SequenceType(type, StaticProperty.ALLOWS_ZERO_OR_ONE);
    }

    public static SequenceType one(ItemType type) {
        return new SequenceType(type, StaticProperty.EXACTLY_ONE);
    }

    public String toAlphaCode() {
        String occurrence;
        if (cardinality == StaticProperty.EMPTY) {
            occurrence = "0";
        } else if (cardinality == StaticProperty.EXACTLY_ONE) {
            occurrence = "1";
        } else if (cardinality == StaticProperty.ALLOWS_ZERO_OR_ONE) {
            occurrence = "?";
        } else if (cardinality == (StaticProperty.ALLOWS_ONE | StaticProperty.ALLOWS_MANY)) {
            occurrence = "+";
        } else {
            occurrence = "*";
        }
        return occurrence + primaryType.getBasicAlphaCode();
    }

    public boolean isSameType(SequenceType other, TypeHierarchy th) {
        return cardinality == other.cardinality && th.relationship(primaryType, other.primaryType) == Affinity.SAME_TYPE;
    }
}

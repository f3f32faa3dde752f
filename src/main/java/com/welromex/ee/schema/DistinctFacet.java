/*
 * Implements the saxon:distinct facet, which requires a list value to contain no repeated item.
 * The facet's only value is "true", and it may be applied only to user-defined list types. Atomic
 * values always pass. testListValue performs the real check by inserting each item into a set that
 * compares items by simple-type equality. getFacetAsFunctionItem returns the same keyed accessor
 * shape as the other facets.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.sort.CustomSet;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.StringConstants;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

public class DistinctFacet extends Facet {

    public String getName() {
        return "distinct";
    }

    /**
     * Get the value of the value of the constraint.
     *
     * @return the value of the constraint
     */

    @Override
    public UnicodeString getValue() {
        return StringConstants.TRUE;
    }


    /**
     * Set the value of the facet
     *
     * @param value
     *            the value required by this constraint
     */

    public void setValue(String value) throws SchemaException {
        // A null value is accepted and leaves nothing to store, because the facet value is always
        // "true"; any other string, such as "1", is rejected.
        if (value != null && !value.equals("true")) {
            throw new SchemaException(
                    "The only permitted value for saxon:distinct is 'true'");
        }
    }

    /**
     * Check that the facet is allowed in the context of a given(base) type
     *
     * @throws SchemaException
     *             if the facet is not allowed
     */

    public void checkFacetRestriction(
            UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // Only UserListType bases pass; every other base, including atomic and union types, causes
        // a SchemaException.
        if (base instanceof UserListType) {
            return;
        }
        throw new SchemaException(
                "The saxon:distinct facet is allowed only on list types");
    }


    public boolean testAtomicValue(AtomicValue value) {
        // Distinctness concerns only list items, so a single atomic value never fails this facet.
        return true;
    }


    public boolean testListValue(AtomicSequence value) {
        // The set's add returns false once an equal item is already present, so the list (1 2 1)
        // fails at its third item; an empty list passes.
        CustomSet<AtomicSequence> values = new CustomSet<>(SimpleTypeComparison.getInstance());
        for (AtomicValue atom: value) {
            if (!values.add(atom)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        DistinctFacet facet = this;
        return SchemaStructure.accessorFunction(fsarg -> {
            String key = fsarg.head().getStringValue();
            Sequence sequence;
            switch (key) {
                case "class":
                    sequence = new StringValue(getName());
                    break;
                case "implementation":
                    sequence = new ObjectValue<>(facet);
                    break;
                case "value":
                    // Always yields the string "true", because getValue is constant.
                    sequence = StringValue.makeUStringValue(getValue());
                    break;
                case "fixed":
                    sequence = BooleanValue.get(isFixed());
                    break;
                default:
                    sequence = EmptySequence.INSTANCE;
                    break;
            }
            return sequence;
        });
    }
}

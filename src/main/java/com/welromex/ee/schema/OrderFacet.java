package com.welromex.ee.schema;

import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An OrderFacet represents a Saxon extension to list types, designating
 * the list as an ordered list (implying that the items must be in
 * ascending or descending order)
 */

public class OrderFacet extends Facet {

    /**
     * Defaults to false, so a facet whose value was never set reports and tests as descending.
     */
    private boolean ascending;     // true if ascending, otherwise descending

    private static final Latin1 U_ASCENDING = Latin1.of("ascending");
    private static final Latin1 U_DESCENDING = Latin1.of("descending");

    public String getName() {
        return "order";
    }

    public UnicodeString getValue() {
        return ascending ? U_ASCENDING : U_DESCENDING;
    }

    /**
     * Only the exact lowercase words are accepted; any other spelling or surrounding space raises
     * SchemaException.
     */
    public void setValue(String value) throws SchemaException {
        switch (value) {
            case "ascending":
                ascending = true;
                break;
            case "descending":
                ascending = false;
                break;
            default:
                throw new SchemaException("Value of saxon:order facet must be ascending or descending");
        }
    }

    /**
     * A restriction may add this facet when the base list type has none. If the base has one, the
     * direction must match. The facet is rejected outright on non-list base types.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        if (base instanceof UserListType) {
            UserListType ubase = (UserListType) base;
            OrderFacet baseFacet = (OrderFacet)ubase.getFacet(OrderFacet.class);
            // can't vary the given value
            if (baseFacet != null && baseFacet.ascending != ascending) {
                throw new SchemaException("The saxon:order facet cannot be varied in a restricted type");
            }
        } else {
            throw new SchemaException("The saxon:order facet is allowed only on list types");
        }
    }

    /**
     * Test an atomic value for constraining facets. This facet places no
     * constraint on individual atomic values.
     *
     * @param value The value to be tested
     */

    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    /**
     * Test a list value for constraining facets.
     *
     * @return true if the order is correct
     */

    public boolean testListValue(AtomicSequence value) {
        // Only adjacent items are compared, and equal neighbours pass in either direction. For
        // example, (1,2,2,3) is ascending but (3,1) is not. Empty and one-item lists always pass.
        AtomicValue latest = null;
        if (ascending) {
            for (AtomicValue atom : value) {
                if (latest != null && SimpleTypeComparison.getInstance().compareItems(latest, atom) > 0) {
                    return false;
                }
                latest = atom;
            }
        } else {
            for (AtomicValue atom : value) {
                if (latest != null && SimpleTypeComparison.getInstance().compareItems(latest, atom) < 0) {
                    return false;
                }
                latest = atom;
            }
        }
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        OrderFacet facet = this;
            // Unknown property names yield an empty sequence.
            return SchemaStructure.accessorFunction(arg -> {
                switch (arg.head().getStringValue()) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue<>(facet);
                    case "value":
                        return new StringValue(getValue());
                    case "fixed":
                        return BooleanValue.get(isFixed());
                    default:
                        return EmptySequence.INSTANCE;
                }
        }
        );
    }

}

/*
 * Describes an XSD digits facet as a single integer limit, used to check decimal values by
 * counting their digits. testAtomicValue counts the digits before and after the point in a value's
 * string form. It then compares either the total or only the fractional count with the limit,
 * depending on whether this is a TotalDigitsFacet. checkFacetRestriction limits the facet to
 * atomic bases whose primitive type passes its check. getFacetAsFunctionItem exposes the class
 * name, implementation, limit and fixed flag through keyed lookups.
 */
package com.welromex.ee.schema;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

public abstract class DigitsFacet extends Facet {


    /**
     * The digit limit that testAtomicValue compares against; getValue renders it as a decimal
     * string.
     */
    private int requiredValue;

    public abstract void setValue(String value) throws SchemaException;

    @Override
    public UnicodeString getValue() {
        return BMPString.of("" + requiredValue);
    }

    public int getNumericValue() {
        return requiredValue;
    }

    public void setNumericValue(int value) {
        requiredValue = value;
    }

    /**
     * Check that the facet is allowed in the context of a given(base) type
     *
     * @throws SchemaException
     *             if the facet is not allowed
     */

    public void checkFacetRestriction(
            UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // List and union bases are rejected first, so the cast to AtomicType on the next step
        // cannot fail.
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() +
                    " facet is not available on the non-atomic type " + type.getDescription());
        }
        int primitive = ((AtomicType) base).getPrimitiveType();
        // fingerprints of xs:integer and xs:decimal
        if (primitive != StandardNames.XS_INTEGER && primitive != 515) {
            throw new SchemaException("The " + getName() +
                    " facet is not allowed on a type derived from the type " + base.getDescription());
        }
    }

    /**
     * Test whether a given item conforms to this constraint
     *
     * @param value
     *            the item to be tested
     * @return true if the item is accepted
     */
    public boolean testAtomicValue(AtomicValue value) {
        // Values that are not DecimalValue instances never satisfy the facet.
        if (!(value instanceof DecimalValue)) {
            return false;
        }
        String s = value.getStringValue();
        // The sign is dropped so that it is never counted as a digit.
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');

        int integerSize;
        int fractionSize;
        // Example: "123" gives integerSize 3 and fractionSize 0, while "0" gives integerSize 0.
        if (dot < 0) {
            integerSize = s.length();
            if (s.charAt(0) == '0') {
                integerSize--;  // don't count a leading zero
            }
            fractionSize = 0;
        } else {
            // Example: "123.45" gives integerSize 3 and fractionSize 2; "0.25" gives 1 then, after
            // the leading zero is dropped, 0 integer digits and 2 fraction digits.
            integerSize = dot;
            fractionSize = s.length() - integerSize - 1;
            if (s.charAt(0) == '0') {
                integerSize--;  // don't count a leading zero
            }
        }

        // For a total-digits facet "123.45" counts 5 digits; any other subclass compares only the
        // 2 fractional digits.
        if (this instanceof TotalDigitsFacet) {
            return integerSize + fractionSize <= requiredValue;
        } else {   // FractionDigitsFacet
            return fractionSize <= requiredValue;
        }
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        DigitsFacet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            return switch (key) {
                case "class" -> new StringValue(getName());
                case "implementation" -> new ObjectValue<>(facet);
                case "value" -> {
                    // The limit is typed as xs:positiveInteger for total digits and
                    // xs:nonNegativeInteger otherwise.
                    BuiltInAtomicType type = this instanceof TotalDigitsFacet ? BuiltInAtomicType.POSITIVE_INTEGER : BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                    yield new Int64Value(requiredValue, type, false);
                }
                case "fixed" -> BooleanValue.get(isFixed());
                default -> EmptySequence.INSTANCE;
            };
        });
    }
}

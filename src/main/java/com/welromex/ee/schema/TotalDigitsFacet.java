/*
 * Handles the totalDigits facet: setValue parses the text into a positive int stored via
 * setNumericValue, and checkFacetRestriction, after the inherited checks, compares that value with
 * any totalDigits facet on a user-defined base type.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Handler for totalDigits facets in a schema
 */

public class TotalDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "totalDigits";
    }

    @Override
    public void setValue(String value) throws SchemaException {
        int val;
        try {
            // Text that is not an integer, such as "3.5", fails here and is reported as a
            // SchemaException naming the facet.
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        // Zero and negative values are rejected, so any stored value is at least 1.
        if (val <= 0) {
            throw new SchemaException("Value of totalDigits must be greater than zero");
        }
        setNumericValue(val);
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // If the base was a user-defined type, it may have its own totalDigits facet
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet) ubase.getFacet(TotalDigitsFacet.class);
            if (f != null) {
                // Derivation may only narrow: with a base value of 5, a derived 7 throws here,
                // while a derived 3 passes.
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                }
                // A fixed base facet allows only its own value, so with a fixed base of 5 even a
                // derived 3 throws.
                if (f.isFixed() && getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }

}

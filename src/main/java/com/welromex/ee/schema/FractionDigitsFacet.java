package com.welromex.ee.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * A facet that gives the number of digits in a decimal number that can appear after the decimal point
 */
public class FractionDigitsFacet extends DigitsFacet {

    public FractionDigitsFacet() {
    }

    public String getName() {
        return "fractionDigits";
    }

    /**
     * Set the value of the fractionDigits facet
     * @param value a non-negative integer specifying the maximum number of digits after the decimal point
     * @throws net.sf.saxon.type.SchemaException if the value is not a non-negative integer
     */

    public void setValue(String value) throws SchemaException {
        // Integer.parseInt rejects fractions, whitespace and values beyond the int range. All of
        // these are reported as "must be an integer", so "1.5" fails here, while "-1" fails the
        // sign check below.
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of fractionDigits must be an integer");
        }
        if (val < 0) {
            throw new SchemaException("Value of fractionDigits must not be negative");
        }
        setNumericValue(val);
    }

    /**
     * The base is cast to AtomicType, so this facet may only appear on types derived from an
     * atomic base.
     */
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        AtomicType baseType = (AtomicType)base;
        int primitive = baseType.getPrimitiveType();
        if (primitive == StandardNames.XS_INTEGER && getNumericValue() != 0) {
            throw new SchemaException("The fractionDigits facet on an integer type must be zero");
        }
        // This compares against the totalDigits facet on the same type, not the base type. For
        // example, totalDigits=3 with fractionDigits=5 is rejected.
        TotalDigitsFacet total = (TotalDigitsFacet) type.getFacet(TotalDigitsFacet.class);
        if (total != null && total.getNumericValue() < getNumericValue()) {
            throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
        }
        // A derived type may only narrow the base value. With base 4, the values 0 to 4 pass and 5
        // fails. If the base facet is fixed, only 4 passes.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet)ubase.getFacet(FractionDigitsFacet.class);
            if (f != null) {
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                }
                if (f.isFixed()) {
                    if (getNumericValue() != f.getNumericValue()) {
                        throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                    }
                }
            }

        }
    }

}

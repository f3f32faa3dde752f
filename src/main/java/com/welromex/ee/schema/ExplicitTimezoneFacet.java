/*
 * Implements the explicitTimezone facet. setValue parses the schema keyword into an Optionality
 * and getValue maps it back. During schema compilation, checkFacetRestriction rejects a derived
 * type that changes a fixed base setting or relaxes a required or prohibited one. testAtomicValue
 * then checks each instance value against the setting, and getFacetAsFunctionItem exposes the
 * facet's properties by key. setValue must run before any method that reads facetValue, since a
 * switch on a null enum throws.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A facet that controls whether a timezone is required, optional, or prohibited
 */
public class ExplicitTimezoneFacet extends Facet {

    /**
     * Unset until setValue succeeds; after that it holds only REQUIRED, OPTIONAL or PROHIBITED.
     */
    private Optionality facetValue;

    public ExplicitTimezoneFacet() {
    }

    public String getName() {
        return "explicitTimezone";
    }

    /**
     * Built once and shared, so getValue allocates nothing per call.
     */
    private final static Latin1 U_REQUIRED = Latin1.of("required");
    private final static Latin1 U_OPTIONAL = Latin1.of("optional");
    private final static Latin1 U_PROHIBITED = Latin1.of("prohibited");

    public UnicodeString getValue() {
        return switch (facetValue) {
            case REQUIRED -> U_REQUIRED;
            case OPTIONAL -> U_OPTIONAL;
            case PROHIBITED -> U_PROHIBITED;
            // Reached only by an Optionality constant not handled above.
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Matching is exact and case-sensitive, so "Required" is rejected.
     */
    public void setValue(String value) throws SchemaException {
        facetValue = switch (value) {
            case "required" -> Optionality.REQUIRED;
            case "optional" -> Optionality.OPTIONAL;
            case "prohibited" -> Optionality.PROHIBITED;
            default ->
                    throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        };
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // Only user-defined atomic bases carry a facet object to compare against.
        if (base instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType) base;
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet)ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet forbids any change, even one the checks below would accept.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue)
                {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                // Once prohibited in a base type, a timezone cannot become optional or required.
                if (baseFacet.facetValue == Optionality.PROHIBITED && facetValue != Optionality.PROHIBITED)
                {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue == Optionality.REQUIRED && facetValue != Optionality.REQUIRED)
                {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else if (base.getFingerprint() == 565 && facetValue != Optionality.REQUIRED) {
            // built-in base type that requires a timezone
            throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
        }
    }

    /**
     * OPTIONAL accepts every value, including non-calendar ones.
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        if (facetValue == Optionality.OPTIONAL) {
            return true;
        } else if (value instanceof CalendarValue) {
            // REQUIRED with a timezone gives true == true, so it passes; PROHIBITED with a
            // timezone gives false == true, so it fails.
            return (facetValue == Optionality.REQUIRED) == ((CalendarValue)value).hasTimezone();
        } else {
            // Under REQUIRED or PROHIBITED, a non-calendar value always fails.
            return false;
        }
    }

    /**
     * Get the facet wrapped in a function item
     */

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // Captured so the lambda can wrap this facet as the "implementation" property.
        ExplicitTimezoneFacet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            // Only the first item of the argument is used as the property key.
            String key = arg.head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<Facet>(facet);
                case "value":
                    return new StringValue(getValue());
                case "fixed":
                    return BooleanValue.get(isFixed());
                // Unknown keys yield an empty sequence rather than an error.
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }


}

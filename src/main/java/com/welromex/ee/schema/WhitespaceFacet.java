/*
 * Parses the whiteSpace keyword into a Whitespace action code, reports it back as a shared string
 * constant, and checks that a restriction does not weaken the base type's handling. It never
 * limits the value space: isConstraining returns false and testAtomicValue accepts every value.
 * getFacetAsFunctionItem exposes the facet's name, object, keyword and fixed flag through a keyed
 * accessor function.
 */
package com.welromex.ee.schema;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Represents a whiteSpace facet.
 */
public class WhitespaceFacet extends Facet {
    /**
     * Written only by setValue; getValue maps it back to a keyword and returns null for any code
     * other than the three Whitespace actions.
     */
    private int action;

    /**
     * Held as static constants so getValue hands back the same instances on every call instead of
     * building a new string.
     */
    private final static Latin1 U_PRESERVE = Latin1.of("preserve");
    private final static Latin1 U_COLLAPSE = Latin1.of("collapse");
    private final static Latin1 U_REPLACE = Latin1.of("replace");

    /**
     * The whiteSpace facet does not constrain the value space.
     *
     * @return false
     */
    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "whiteSpace";
    }

    public void setValue(String value) throws SchemaException {
        // The match is exact and case-sensitive, so "Collapse" or " collapse" falls to the default
        // branch and throws.
        switch (value) {
            case "preserve":
                action = Whitespace.PRESERVE;
                break;
            case "replace":
                action = Whitespace.REPLACE;
                break;
            case "collapse":
                action = Whitespace.COLLAPSE;
                break;
            default:
                throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    @Override
    public UnicodeString getValue() {
        switch (action) {
            case Whitespace.PRESERVE:
                return U_PRESERVE;
            case Whitespace.REPLACE:
                return U_REPLACE;
            case Whitespace.COLLAPSE:
                return U_COLLAPSE;
            default:
                return null;

        }
    }

    @Override
    public int getWhitespaceAction() {
        return action;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (base.isListType()) {
            if (action != Whitespace.COLLAPSE) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else if (base instanceof AnySimpleType) {
            // OK
        } else {
            int primitive = ((AtomicType) base).getPrimitiveType();
            // When the type being declared is xs:string itself, none of the checks below run.
            if (type.getFingerprint() != StandardNames.XS_STRING) {
                if (primitive == StandardNames.XS_STRING) {
                    // This relies on the Whitespace codes rising with strength of normalization:
                    // with a base that collapses, a facet of replace has the lower code and is
                    // rejected.
                    if (action < base.getWhitespaceAction()) {
                        throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                    }
                } else {
                    // For non-string primitives only collapse is accepted; for example, preserve
                    // on a type derived from decimal throws here.
                    if (action != Whitespace.COLLAPSE) {
                        throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
                    }
                }
            }
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Whitespace handling affects only the lexical form, so every value passes, null included.
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        WhitespaceFacet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            // The first argument's string value selects the property; any unrecognised key yields
            // an empty sequence rather than an error.
            String key = arg.head().getStringValue();
            Sequence sequence;
            switch (key) {
                case "class": sequence = new StringValue(getName());
                    break;
                case "implementation": sequence =  new ObjectValue<>(facet);
                    break;
                case "value": sequence = new StringValue(getValue());
                    break;
                case "fixed": sequence = (BooleanValue.get(isFixed()));
                    break;
                default: sequence = (EmptySequence.INSTANCE);
                    break;
            }
            return sequence;
        });
    }

}

package com.welromex.ee.schema;

import java.util.Base64;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * The common superclass of the length, minLength and maxLength facets. The length of a string is
 * its number of characters, that of a binary value its number of octets, and that of a list its
 * number of items. Length facets place no constraint on QName and NOTATION values.
 */

public abstract class LengthRangeFacet extends Facet {

    private long requiredLength;

    /**
     * Test a length against the value of the facet
     *
     * @param length the length of the value being validated
     * @return true if the length is acceptable
     */

    protected abstract boolean testLength(long length);

    /**
     * Check that the value of this facet is a valid restriction of the same facet on the base type
     *
     * @param baseValue the value of the facet on the base type
     * @return true if the value is allowed
     */

    protected abstract boolean restricts(long baseValue);

    @Override
    public UnicodeString getValue() {
        return BMPString.of("" + requiredLength);
    }

    @Override
    public void setValue(String value) throws SchemaException {
        try {
            requiredLength = Long.parseLong(Whitespace.trim(value));
        } catch (NumberFormatException e) {
            requiredLength = -1;
        }
        if (requiredLength < 0) {
            throw new SchemaException("The value of the " + getName() + " facet must be a non-negative integer");
        }
    }

    @Override
    public long toLong() {
        return requiredLength;
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        String lexical = value.getUnicodeStringValue().toString();
        switch (value.getPrimitiveType().getName()) {
            case "hexBinary":
                return testLength(lexical.length() / 2);
            case "base64Binary":
                return testLength(Base64.getMimeDecoder().decode(lexical).length);
            case "QName":
            case "NOTATION":
                return true;
            default:
                return testLength(value.getUnicodeStringValue().length32());
        }
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        return testLength(value.getLength());
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException {
        if (base.isUnionType()) {
            throw new SchemaException("The " + getName() + " facet is not applicable to a union type");
        }
        if (base instanceof UserSimpleType) {
            Facet baseFacet = ((UserSimpleType) base).getFacet(getClass());
            if (baseFacet != null) {
                if (baseFacet.isFixed() && baseFacet.toLong() != requiredLength) {
                    throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
                }
                if (!restricts(baseFacet.toLong())) {
                    throw new SchemaException("The " + getName() + " facet (" + requiredLength +
                            ") is not a valid restriction of the " + getName() + " facet of the base type (" +
                            baseFacet.toLong() + ")");
                }
            }
        }
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        LengthRangeFacet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
                case "value":
                    return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }
}

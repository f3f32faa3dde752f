package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This abstract class is the common superclass of the minInclusive, maxInclusive,
 * minExclusive, and maxExclusive facets
 */
public abstract class ValueRangeFacet extends Facet {

    /**
     * Holds the string given to setValue until convertToTargetType replaces it with a typed value.
     * Values from setRequiredValue are already typed. isConverted records which form is held.
     */
    AtomicValue requiredValue;
    boolean isConverted = false;

    public ValueRangeFacet() {
    }

    @Override
    public UnicodeString getValue() {
        return requiredValue.getUnicodeStringValue();
    }

    /**
     * Stores only the lexical form. convertToTargetType must turn it into a typed value before
     * testAtomicValue can use it.
     */
    public void setValue(String value) throws SchemaException {
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Set the required value of this facet
     * @param value the value specified on the minInclusive etc attribute
     */

    public void setRequiredValue(AtomicValue value) {
        // The value is already typed, so any later convertToTargetType call leaves it untouched.
        requiredValue = value;
        isConverted = true;
    }

    /**
     * Set the required value of this facet
     *
     * @param value the value specified on the minInclusive etc attribute
     * @return this facet
     */

    public ValueRangeFacet withRequiredValue(AtomicValue value) {
        requiredValue = value;
        isConverted = true;
        return this;
    }

    /**
     * Get the required value of this facet
     * @return the value specified on the minInclusive etc attribute
     */

    public AtomicValue getRequiredValue() {
        return requiredValue;
    }

    /**
     * Check that this facet is OK as a restriction of the base type.
     * @param type the type on which the facet is declared
     * @param base the base type
     * @throws SchemaException if invalid
     */
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " + base.getDescription());
        }

        // Only the ordered primitive types listed below accept a range facet, so the primitive
        // type of the base must be found first.
        int primitive;
        if (base instanceof UserAtomicType) {
            primitive = ((UserAtomicType)base).getPrimitiveType();
        } else if (base instanceof BuiltInAtomicType) {
            primitive = ((BuiltInAtomicType)base).getPrimitiveType();
        } else if (base instanceof SimpleTypeDefinition) {
            // it can come to this in the case where there is a illegal recursion. If that happened, we've already
            // reported an error, so there's no point in reporting another one.
            if (base.getValidationStatus() == SchemaValidationStatus.INVALID || ((SimpleTypeDefinition) base).getFixupStatus() == SchemaValidationStatus.INVALID) {
                // This base has already been reported as invalid, so checking stops here without
                // raising a second error.
                return;
            }
            throw new IllegalStateException();
        } else {
            throw new IllegalStateException("Unknown atomic type representation: " + base.getClass());
        }

        // fingerprints of the ordered primitive types
        boolean OK = primitive == StandardNames.XS_INTEGER ||
                     primitive == StandardNames.XS_DOUBLE ||
                     primitive == StandardNames.XS_FLOAT ||
                     primitive == 515 ||
                     primitive == 518 ||
                     primitive == 521 ||
                     primitive == 519 ||
                     primitive == 520 ||
                     primitive == 523 ||
                     primitive == 522 ||
                     primitive == 526 ||
                     primitive == 524 ||
                     primitive == 525 ||
                     primitive == 634 ||
                     primitive == 633;

        // Any primitive not in the list above has no ordering, so a range facet cannot apply to
        // it.
        if (!OK) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " + base.getDescription());
        }

        EnterpriseConfiguration config = type.getConfiguration();

        // this may or may not be possible depending on whether this is a similar facet in a base type
        try {
            // Conversion is tried against the immediate base type first, then against the built-in
            // base type. If both attempts fail, the error from the first attempt is thrown. A
            // failed attempt leaves the value unconverted, so the second attempt still runs.
            convertToTargetType((AtomicType)type.getBaseType(), config);
        } catch (SchemaException e1) {
            // try for conversion against the builtin base type
            boolean ok;
            try {
                convertToTargetType((AtomicType)type.getBuiltInBaseType(), config);
                ok = true;
            } catch (SchemaException e2) {
                ok = false;
            }
            if (!ok) {
                throw e1;
            }
        }

        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet = ubase.getFacet(getClass());
            // A fixed facet in the base type may only be restated with an equal value.
            if (baseFacet != null && baseFacet.isFixed() && !SimpleTypeComparison.getInstance().equal(requiredValue, ((ValueRangeFacet)baseFacet).requiredValue)) {
                throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
            }

            // The facet value must itself be a valid value of the base type under all of the
            // base's facets.
            ValidationFailure err = ubase.checkAgainstFacets(requiredValue, null, ubase.getExtendedFacetList(), null);
            if (err != null) {
                // for a exclusive facet, we have leeway
                if (getName().endsWith("Exclusive") && baseFacet != null) {
                    // we can compare against a facet of the same type, even if its value is not a valid
                    // value of the base type
                    ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                    // An exclusive bound may repeat the base's own bound. For example, with a base
                    // maxExclusive of 10, the value 10 fails the base facets but is accepted
                    // because it equals the base facet.
                    if (SimpleTypeComparison.getInstance().equal(requiredValue, ((ValueRangeFacet)baseFacet).requiredValue)) {
                        err = null;
                    }
                }
                if (err != null) {
                    throw new SchemaException("In a type derived by restriction, the " + getName() + " facet is not a valid value of the base type");
                }
            }
        } else {
            // Any base that is not a UserSimpleType is treated as built-in here.
            BuiltInAtomicType bbase = (BuiltInAtomicType)base;
            String code = bbase.getBasicAlphaCode();
            if (code.startsWith("ADI")) {
                // check that the value is in range
                boolean ok = true;
                // Only integer values are range-checked. Any other value class is left as ok.
                if (requiredValue instanceof Int64Value) {
                    long v = ((Int64Value)requiredValue).longValue();
                    ok = IntegerValue.checkRange(v, bbase);
                } else if (requiredValue instanceof BigIntegerValue) {
                    BigInteger v = ((BigIntegerValue)requiredValue).asBigInteger();
                    ok = IntegerValue.checkBigRange(v, bbase);
                }
                if (!ok) {
                    throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
                }
            }
        }
    }

    /**
     * Conversion runs only once. If it fails, requiredValue and isConverted stay unchanged, so the
     * caller can retry against another type.
     */
    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        if (!isConverted) {
            StringConverter converter = ((AtomicType)base).getStringConverter(config.getConversionRules());
            ConversionResult v = converter.convertString(requiredValue.getUnicodeStringValue());
            if (v instanceof ValidationFailure) {
                String s = Err.wrap(requiredValue.getUnicodeStringValue(), 4);
                throw new SchemaException("The value " + s +" of the " +
                        getName() + " facet is not valid for the type " +
                        base.getDescription() + ". "
                        + ((ValidationFailure)v).getMessage());
            }
            requiredValue = (AtomicValue)v;
            isConverted = true;
        }
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // A facet whose value is still a string would compare against the wrong type.
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        // A null on either side never satisfies the facet.
        if (value == null || requiredValue == null) {
            return false;
        }
        int c = SimpleTypeComparison.getInstance().compareItems(value, requiredValue);
        // Integer.MIN_VALUE is the result for values that cannot be compared.
        if (c == Integer.MIN_VALUE) {
            // values that cannot be compared do not satisfy the facet
            return false;
        } else {
            return testComparisonOK(c);
        }
    }

    /**
     * Receives the result of comparing the tested value with requiredValue. Each subclass decides
     * which results pass.
     */
    protected abstract boolean testComparisonOK(int result);

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // Recognised keys are class, implementation, value and fixed. Any other key yields an
        // empty sequence. The value key returns requiredValue in whichever form it currently
        // holds.
        ValueRangeFacet thisFacet = this;
        return SchemaStructure.accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            Sequence sequence;
            switch (key) {
                case "class": sequence = StringValue.bmp(getName());
                    break;
                case "implementation": sequence = new ObjectValue<>(thisFacet);
                    break;
                case "value": sequence = (requiredValue);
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

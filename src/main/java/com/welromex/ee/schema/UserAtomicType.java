package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.coercion.AtomicCoercionPlan;
import net.sf.saxon.type.coercion.CoercionPlan;
import net.sf.saxon.type.coercion.DerivedAtomicCoercionPlan;
import net.sf.saxon.type.coercion.QNameCoercionPlan;
import net.sf.saxon.value.AtomicValue;

/**
 * This class represents a user-defined atomic type.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Empty until isNamespaceSensitive first computes the answer; from then on it holds that
     * answer.
     */
    private Optional<Boolean> namespaceSensitive = Optional.empty();
    /**
     * Built lazily; see getStringConverter for when it is kept.
     */
    private StringConverter stringConverter;

    /**
     * Allowed facet classes for each group of primitive types, consulted by
     * validate(SchemaCompiler). Membership is tested by exact class, so a subclass of a listed
     * facet is not accepted.
     */
    private static final Set<Class<? extends Facet>> STRING_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> BOOLEAN_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> ORDERED_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> CALENDAR_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> DECIMAL_FACETS = newFacetSet();

    private static Set<Class<? extends Facet>> newFacetSet() {
        return new HashSet<>(16);
    }

    static {
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);
    }

    static {
        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);
    }

    static {
        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);
    }

    static {
        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);
    }

    static {
        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Test whether this SchemaType is an atomic type
     *
     * @return true if the type is an atomic type
     */

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Determine whether this is a plain type. A plain type is one that has computed typed
     * values of their string values, as opposed to complex types, which have computed typed
     * values on their children
     *
     * @return true if this is a plain type
     */

    public boolean isPlainType() {
        return true;
    }

    /**
     * Test whether this simple type is an ID type, as determined by its built-in base type
     * @return true if this type is an ID type
     */

    public boolean isIdType() {
        return getBuiltInBaseType().isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return getBaseType().isIdRefType();
    }

    public boolean isBuiltInType() {
        return false;
    }


    /**
     * Get the coercion plan to be used for values of this type.
     *
     * @param version the language version
     * @return a coercion plan
     */


    public CoercionPlan getCoercionPlan(int version) {
        if (isNamespaceSensitive()) {
            return QNameCoercionPlan.getInstance();
        } else {
            // Namespace-sensitive types take the QName plan whatever the version. Otherwise
            // versions 40 and above get the derived-type plan.
            return version >= 40 ? DerivedAtomicCoercionPlan.getInstance() : AtomicCoercionPlan.getInstance();
        }
    }

    /**
     * Get the basic alpha code of this type, taken from its built-in base type
     *
     * @return the alpha code
     */

    public String getBasicAlphaCode() {
        return ((AtomicType)getBuiltInBaseType()).getBasicAlphaCode();
    }

    /**
     * Ask whether this is a primitive type
     *
     * @return true if this type is a primitive type
     */

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Get the UType of the atomic type. A UType is a set of primitive types represented as a bit-significant integer.
     */

    public UType getUType() {
        return getPrimitiveItemType().getUType();
    }

    public boolean isOrdered(boolean optimistic) {
        return getPrimitiveItemType().isOrdered(optimistic);
    }

    public boolean isAbstract() {
        return false;
    }

    /**
     * Get a converter from strings to this type
     *
     * @param rules the conversion rules for the configuration
     * @return a converter from strings to this type
     */
    @Override
    public StringConverter getStringConverter(ConversionRules rules) {
        if (stringConverter == null) {
            AtomicType prim = getPrimitiveItemType();
            StringConverter sc;
            // Primitives with this fingerprint convert the string straight into the subtype. The
            // plain variant is chosen only when the built-in base is BuiltInAtomicType.STRING
            // itself. All other types parse as the primitive type first and then down-cast to this
            // type.
            if (prim.getFingerprint() == StandardNames.XS_STRING) {
                if (getBuiltInBaseType() == BuiltInAtomicType.STRING) {
                    sc = new StringConverter.StringToStringSubtype(rules, this);
                } else {
                    sc = new StringConverter.StringToDerivedStringSubtype(rules, this);
                }
            } else {
                StringConverter first = getPrimitiveItemType().getStringConverter(rules);
                Converter.DownCastingConverter second = new Converter.DownCastingConverter(this, rules);
                sc = new StringConverter.StringToNonStringDerivedType(first, second);
            }
            if (rules instanceof ValidationContext && ((ValidationContext)rules).hasValidationParams()) {
                return sc; // no caching when validation parameters are in use
            } else {
            	// Once cached, this converter is returned for any later rules object, including a
            	// different one.
            	stringConverter = sc;
            }
        }
        return stringConverter;
    }


    /**
     * Validate this simple type against facets and other constraints, after validation of the
     * structure of the type definition itself. This method checks that every facet is
     * applicable to the primitive type.
     *
     * @param compiler The compile-time context
     * @return true if the type definition is valid, false if it is invalid
     * @throws SchemaException if an error is reported to the compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }

        // Retargeting happens before the primitive type is looked up below, so the lookup goes
        // through the working type rather than the definition.
        if (getBaseType() instanceof SimpleTypeDefinition) {
            // change the base type reference to point to a UserSimpleType instead
            SimpleType simpleType = ((SimpleTypeDefinition)getBaseType()).getWorkingType();
            getBaseTypeReference().setTarget(simpleType);
        }

        AtomicType prim = getPrimitiveItemType();
        Set<Class<? extends Facet>> allowed = null;
        // Primitive fingerprints not listed here leave allowed as null, so any facet at all is
        // rejected for them. A type with no facets still passes.
        switch (prim.getFingerprint()) {
            case 513:
            case 527:
            case 528:
            case 529:
            case 530:
            case 531:
                allowed = STRING_FACETS;
                break;
            case 514:
                allowed = BOOLEAN_FACETS;
                break;
            case 515:
            case 533:
                allowed = DECIMAL_FACETS;
                break;
            case 516:
            case 517:
            case 518:
            case 633:
            case 634:
                allowed = ORDERED_FACETS;
                break;
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                allowed = CALENDAR_FACETS;
                break;
        }
        // Stops at the first inapplicable facet: only that one is reported before returning false.
        for (Facet fac : getExtendedFacetList()) {
            if (allowed == null || !allowed.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from " +
                                       prim.getDisplayName(), this);
                return false;
            }
        }

        return true;
    }

    /**
     * Test whether a given item conforms to this type
     *
     * @param item the item to be tested
     * @return true if the item is an atomic value whose type is a subtype of this type
     */

    public boolean matches(Item item) {
        return item instanceof AtomicValue && Type.isSubType(((AtomicValue)item).getItemType(), this);
    }

    /**
     * Check whether a given input string is valid according to this type
     *
     * @param value      the input string to be checked
     * @param nsResolver a namespace resolver, needed when the type is namespace-sensitive
     * @param rules      the conversion rules
     * @return null if the string is valid; otherwise a ValidationFailure
     */

    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        StringConverter converter = getStringConverter(rules);
        // A namespace-sensitive type cannot be checked without a resolver, so a null resolver
        // throws here rather than producing a ValidationFailure.
        if (isNamespaceSensitive()) {
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            converter = (StringConverter)converter.setNamespaceResolver(nsResolver);
        }
        return converter.validate(value);
    }

    /**
     * Get the typed value corresponding to a given string value
     *
     * @param value    the string value
     * @param resolver a namespace resolver, used when the type is namespace-sensitive
     * @param rules    the conversion rules
     * @return the typed value
     * @throws ValidationException if the string is not valid for this type
     */

    public AtomicValue getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        StringConverter converter = getStringConverter(rules);
        assert converter != null;
        if (isNamespaceSensitive()) {
            converter = (StringConverter)converter.setNamespaceResolver(resolver);
        }
        return converter.convertString(value).asAtomic();
    }

    /**
     * Get the primitive item type from which this type is derived
     *
     * @return the primitive type, or this type if the base type is not a plain type
     */

    public AtomicType getPrimitiveItemType() {
        try {
            // If the base type is not a plain type, this type acts as its own primitive.
            ItemType baseItemType = (ItemType)getBaseType();
            if (!baseItemType.isPlainType()) {
                return this;
            }
            return (AtomicType)baseItemType.getPrimitiveItemType();
        } catch (ClassCastException err) {
            if (getBaseType() == AnySimpleType.INSTANCE) {
                return this;
            }
            if (Type.isPrimitiveAtomicType(getFingerprint())) {
                return this;
            }
            getConfiguration().getLogger().info("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the fingerprint of the primitive type from which this type is derived
     *
     * @return the primitive type fingerprint
     */

    public int getPrimitiveType() {
        SchemaType baseSchemaType = getBaseType();
        // For a non-atomic base, this type's own fingerprint is returned.
        if (baseSchemaType.isAtomicType()) {
            return ((AtomicType)baseSchemaType).getPrimitiveType();
        }
        return getFingerprint();
    }

    /**
     * Determine whether the atomic type is namespace-sensitive, that is, whether it requires
     * an in-scope namespace context for casting. This is true for xs:QName and xs:NOTATION,
     * and for any type derived by restriction from these.
     *
     * @return true if the type is namespace sensitive.
     */

    public boolean isNamespaceSensitive() {
        if (!namespaceSensitive.isPresent()) {
            SimpleType base = this;
            int fp = base.getFingerprint();
            // Walks up base types until a fingerprint below 1024 is reached, passing through the
            // simple content type of any complex base. For example, a restriction of a restriction
            // of a built-in type takes two steps.
            while (fp > 1023) {
                SchemaType baseSchemaType = base.getBaseType();
                if (baseSchemaType instanceof ComplexType) {
                    // The early return below bypasses the cache, so a later call computes the
                    // answer again.
                    try {
                        base = ((ComplexType)baseSchemaType).getSimpleContentType();
                    } catch (MissingComponentException e) {
                        // the simple content type cannot be resolved: assume namespace-sensitive
                        return true;
                    }
                } else {
                    base = (SimpleType)baseSchemaType;
                }
                fp = base.getFingerprint();
            }
            // Only the two built-in fingerprints tested here make a type namespace-sensitive, and
            // the result is cached.
            boolean sensitive = fp == StandardNames.XS_QNAME || fp == StandardNames.XS_NOTATION;
            namespaceSensitive = Optional.of(sensitive);
            return sensitive;
        } else {
            return namespaceSensitive.get();
        }
    }

    /**
     * Ask whether this type can only have the zero-length string as its value
     * @return true if this type can have only a zero length string as its value
     */

    public boolean isZeroLength() {
        // Any one of these facets proves the type zero-length on its own: length 0 or maxLength 0.
        Facet lengthFacet = getFacet(LengthFacet.class);
        if (lengthFacet != null && lengthFacet.toLong() == 0) {
            return true;
        }
        Facet maxLengthFacet = getFacet(MaxLengthFacet.class);
        if (maxLengthFacet != null && maxLengthFacet.toLong() == 0) {
            return true;
        }
        // An enumeration whose values are all empty admits only the zero-length string. An
        // enumeration with no values at all also returns true.
        EnumerationFacetSet enumerationFacet = (EnumerationFacetSet)getFacet(EnumerationFacetSet.class);
        if (enumerationFacet != null) {
            List<String> values = enumerationFacet.getStringValues();
            boolean nonEmpty = false;
            for (String v : values) {
                if (!v.isEmpty()) {
                    nonEmpty = true;
                    break;
                }
            }
            if (!nonEmpty) {
                return true;
            }
        }
        Facet patternFacet = getFacet(PatternFacet.class);
        if (patternFacet != null && patternFacet.getValue().isEmpty()) {
            // an empty pattern only matches the zero-length string
            return true;
        }
        return false;
    }

    /**
     * Get the item type of the atomic values that will be produced when an item
     * of this type is atomized
     *
     * @return the best available item type of the atomic values that will be produced when declaredType
     *         is atomized
     */

    @Override
    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Ask whether values of this type can be atomized
     * @return true
     */

    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    /**
     * For an EnumerationFacet, search for a string value in the list of enumerated values
     * and return that string value itself as the result.
     *
     * @param value the string value being looked up
     * @return the representative of this string value as supplied by the enumeration facet, or the
     * value itself if no enumeration list is defined
     */

    public String getSharedInstance(String value) {
        EnumerationFacetSet facet = (EnumerationFacetSet)getFacet(EnumerationFacetSet.class);
        if (facet == null) {
            return value;
        }
        return facet.getSharedInstance(value);
    }

    public String toString() {
        return getTypeName().getEQName();
    }

    /**
     * Produce a string representation of a type suitable for use in export files, in particular,
     * in SEF or XSLT-exported packages.
     *
     * @return the export representation of the type
     */
    @Override
    public String toExportString() {
        if (isAnonymousType()) {
            // an anonymous type is exported as its nearest named type
            return ((AtomicType)TypeHierarchy.getNearestNamedType(this)).toExportString();
        } else {
            return toString();
        }
    }

    public int hashCode() {
        return getFingerprint();
    }

    /**
     * Validate that a primitive atomic value is a valid instance of a type derived from the same
     * primitive type. If the built-in base type is not primitive, the value is first checked
     * against that type; it is then checked against all facets defined on this type.
     *
     * @param primValue     The value to be checked. This must be an instance of the primitive type
     *                      (or a subtype thereof): conversions from untyped atomic or string to the target
     *                      type must already have been done, and the value presented to this method.
     * @param lexicalValue  The string form of the value before conversion to the primitive type;
     *                      this is made available so that it can be saved for use in a validated element
     *                      or attribute node.
     * @param rules         The conversion rules to be used if conversion to another type is required
     * @return null if validation succeeds; a ValidationFailure describing the violation if validation fails.
     */

    public ValidationFailure validate(AtomicValue primValue, UnicodeString lexicalValue, ConversionRules rules) {
        final BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();

        // A non-primitive built-in base is checked first. Its failure is returned without checking
        // this type's own facets.
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }

        return checkAgainstFacets(primValue, lexicalValue, getExtendedFacetList(), rules);
    }

    /**
     * Output extra attributes to represent the variety of this item type the SEF file.
     * This is the variety and the primitive item type if atomic.
     *
     * @param serializer the schema model serializer
     */

    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
        serializer.emitAttribute("primitiveType", "#" + getPrimitiveItemType().getName());
    }

    /**
     * Get the plain member types of this type: for an atomic type, a list containing only this type.
     */
    public List<? extends PlainType> getPlainMemberTypes() {
        return Collections.singletonList(this);
    }

    @Override
    public AtomicType getType() {
        return this;
    }
}

package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * An instance of this class represents a user-defined simple type, or, equivalently, a user-defined type whose
 * content type is a simple type.
 */

public abstract class UserSimpleType extends UserDefinedType
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    private List<Facet> facetList = new ArrayList<Facet>(10);
    // List of facets defined locally

    private List<Facet> extendedFacetList;
    // List of all facets including inherited facets

    private SchemaComponent contextComponent;

    /**
     * Ask if this is a simple type
     *
     * @return true if this is a simple type; false if it is complex
     */

    public final boolean isSimpleType() {
        return true;
    }

    /**
     * Ask whether this SimpleType is an atomic type
     *
     * @return true if this is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    public boolean isIdType() throws MissingComponentException {
        return false;
    }

    public boolean isIdRefType() throws MissingComponentException {
        return false;
    }

    /**
     * Ask whether this SimpleType is a list type
     *
     * @return true if this is a list type
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this SimpleType is a union type
     *
     * @return true if this is a union type
     */

    public boolean isUnionType() {
        return false;
    }

    public SchemaComponent getContextComponent() {
        return contextComponent;
    }

    public void setContextComponent(SchemaComponent contextComponent) {
        this.contextComponent = contextComponent;
    }

    /**
     * Get the list of facets, including inherited facets
     *
     * @return a list of all the facet definitions applying to this type, local and inherited
     */

    public List<Facet> getExtendedFacetList() {
        // Computed on the first call and cached from then on. Facets added by addFacet, or a list
        // replaced by setFacetList, after this point are not reflected in the result.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    /**
     * Local facets come first, then inherited ones. An inherited facet is skipped when a local
     * facet has the same name, except for pattern and assertion facets, which are always kept
     * because every level's patterns and assertions must hold. For example, a local maxLength over
     * a base with maxLength and a pattern gives [local maxLength, base pattern]. When the base is
     * not a UserSimpleType, the local list object itself is returned, so later changes to it show
     * through.
     */
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        SchemaType s = getBaseType();
        if (s instanceof UserSimpleType) {
            List<Facet> extendedFacetList = new ArrayList<Facet>(10);
            Set<String> facetsFound = new HashSet<String>();
            for (Facet facet : localFacets) {
                extendedFacetList.add(facet);
                facetsFound.add(facet.getName());
            }
            List<Facet> baseFacetList = ((UserSimpleType) s).getExtendedFacetList();
            for (Facet facet : baseFacetList) {
                if (facet instanceof PatternFacet || facet instanceof AssertionFacet
                        || !facetsFound.contains(facet.getName())) {
                    extendedFacetList.add(facet);
                    facetsFound.add(facet.getName());
                }
            }
            return extendedFacetList;
        } else {
            return localFacets;
        }
    }

    /**
     * Get the EQName of this type as an expanded string, that is, "Q{uri}local"
     *
     * @return the EQName of the simple type
     */

    public String getEQName() {
        // A type in no namespace gives "Q{}" followed by its name.
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    /**
     * Add a facet to the simple type (this is used for restriction elements within a simple type
     * declaration)
     *
     * @param facet the Facet to be added to the SimpleType
     */

    public void addFacet(Facet facet) {
        // Adds to the local list only. The cached extended list is not updated.
        facetList.add(facet);
    }

    /**
     * Merge all enumeration facets into a single enumeration element, and merge mergeable
     * pattern facets into a single pattern facet
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();
        PatternFacet pf = null;
        ConversionRules rules = getConfiguration().getConversionRules();
        // Walks the list backwards so that removing the entry at index i never shifts an entry
        // that has not yet been visited. The last unmergeable-free pattern facet in the list
        // becomes the target, and every earlier mergeable pattern facet is folded into it as an
        // extra branch and removed. Enumeration values reach the set in reverse declaration order.
        for (int i = facetList.size() - 1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet) facetList.get(i);
                SchemaType base = getBaseType();
                AtomicSequence val;
                if (base instanceof SimpleType) {
                    // On failure, the error is reported and the type is marked INVALID. Returning
                    // at once leaves the remaining facets unmerged and the base type unprocessed.
                    try {
                        val = e.getTypedValue((SimpleType) base, rules);
                    } catch (SchemaException se) {
                        compiler.error("Enumeration value does not match base type. " +
                                se.getMessage(), this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return;
                    }
                } else {
                    val = new StringValue(e.getValue());
                }

                // Only single-item typed values are checked against the sibling facets.
                // Enumeration, assertion and whitespace facets are not applied here. A mismatch is
                // reported as warning SXSD1010, not as an error, and the value is still added to
                // the set.
                if (val.getLength() == 1) {
                    AtomicValue atom = val.head();
                    for (Facet facet : facetList) {
                        if (!(facet instanceof EnumerationFacet) &&
                                !(facet instanceof EnumerationFacetSet) &&
                                !(facet instanceof AssertionFacet) &&
                                !(facet instanceof WhitespaceFacet) &&
                                !facet.testAtomicValue(atom)) {
                            UnicodeString value = atom.getUnicodeStringValue();
                            String message = "Enumeration value " + Err.wrap(value, Err.VALUE) +
                                    " is not a valid instance of the type: " +
                                    "it contravenes the " + facet.getName() + " facet";
                            String userMessage = facet.getMessage();
                            if (userMessage != null) {
                                message += ". " + userMessage;
                            }
                            compiler.warning(message, "SXSD1010", this);
                        }
                    }
                }
                efs.addEnumerationValue(val, e.getValue().toString());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet && !((PatternFacet) facetList.get(i)).isDoNotMerge()) {
                if (pf == null) {
                    pf = (PatternFacet) facetList.get(i);
                } else {
                    UnicodeString pat = facetList.get(i).getValue();
                    pf.addBranch(pat);
                    facetList.remove(i);
                }
            }
        }
        // The merged enumeration set is appended after all other local facets, so getFacet and the
        // serializer find it after them.
        if (enumFound) {
            facetList.add(efs);
        }

        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType) baseType).mergeEnumerationFacets(compiler);
        }
    }

    /**
     * Get the facet of a given class
     *
     * @param name the class of the facet
     * @return the facet of the given class if present, or null otherwise
     */

    public Facet getFacet(Class<? extends Facet> name) {
        for (Facet f : getExtendedFacetList()) {
            // Exact class match, so a subclass of the requested facet class is not found. The
            // first match wins, so a local facet hides an inherited one of the same class.
            if (f.getClass() == name) {
                return f;
            }
        }
        return null;
    }

    /**
     * Set the list of local facets
     *
     * @param facetList the local facets to be set
     */

    public void setFacetList(List<Facet> facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert the values of any value range facets to the base type of this type
     */

    public void convertFacetValues() throws SchemaException {
        // Converts against the immediate base type, which must be a SimpleType or the cast fails.
        for (Facet facet : facetList) {
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBaseType(), getConfiguration());
            }
        }
    }

    /**
     * Get the kind of whitespace normalization required. Note: we do not generate any AtomicType until
     * all schema patching, elaboration, validation is complete, so the implementation here of getTypedValue()
     * must not rely on binding the type dynamically to a BuiltinAtomicType (since that will give an incorrect
     * result when handling a redefine, for example).
     *
     * @return PRESERVE, REPLACE, or COLLAPSE
     */

    public int getWhitespaceAction() {
        int action = -1;
        Facet ws = getFacet(WhitespaceFacet.class);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }
        // -1 means no whitespace facet gave an action. xs:string-derived atomic types then follow
        // their position under xs:token or xs:normalizedString. Union types preserve. All other
        // types, including list types, collapse.
        if (action == -1) {
            if (this instanceof UserAtomicType && ((UserAtomicType) this).getPrimitiveType() == StandardNames.XS_STRING) {
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.TOKEN)) {
                    action = Whitespace.COLLAPSE;
                } else if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    action = Whitespace.REPLACE;
                } else {
                    action = Whitespace.PRESERVE;
                }
            } else if (isUnionType()) {
                action = Whitespace.PRESERVE; // because it's up to the members
            } else {
                action = Whitespace.COLLAPSE;
            }
        }
        return action;
    }

    /**
     * Apply whitespace normalization to a value if required
     *
     * @param value the input string
     * @return the normalized string
     */

    public UnicodeString applyWhitespaceNormalization(UnicodeString value) {
        int action = getWhitespaceAction();
        return Whitespace.applyWhitespaceNormalization(action, value);
    }

    /**
     * Get the built-in type from which this type is ultimately derived
     *
     * @return the built-in type from which this type is ultimately derived
     */

    public SchemaType getBuiltInBaseType() {
        // Walks up from the base type, never returning this type itself, until a fingerprint of at
        // most 1023 is reached. Every step must have a base type.
        SchemaType base = this;
        // built-in types have fingerprints up to 1023
        do {
            base = base.getBaseType();
            assert base != null;
        } while (base.getFingerprint() > 1023);
        return base;
    }

    /**
     * Check that this type is validly derived from a given type, following the rules in XML Schema Part 1,
     * section 5.15
     *
     * @param type  the type from which this type is derived
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }

    /**
     * Validate the SimpleType after it has been built to ensure that the
     * facets are all consistent, and that the resulting type is consistent
     * with the base type. This method is intended for internal use
     * only, to support "patching" of the schema
     *
     * @param compiler                 used to report warnings and errors
     * @return true if the type is valid, false if it is invalid
     * @throws net.sf.saxon.type.SchemaException
     *          if there is a schema-related exception
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        if (!isValidationNeeded()) {
            return true;
        }
        // VALIDATING is set before the base type is validated.
        setValidationStatus(SchemaValidationStatus.VALIDATING);

        // Validate that the base type is correct
        if (getFingerprint() < 1023) {
            setValidationStatus(SchemaValidationStatus.VALIDATED);
            return true;  // built-in types are already valid
        }
        SchemaType base = getBaseType();
        // A type without a base is given xs:anySimpleType as its base, so later calls to
        // getBaseType return non-null.
        if (base == null) {
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, getConfiguration(), this);
            ref.setTarget(AnySimpleType.INSTANCE);
            setBaseTypeReference(ref);
        } else if (base instanceof UserSimpleType) {
            ((UserSimpleType) base).validate(compiler);
        } else if (!base.isSimpleType()) {
            compiler.error("The base type of the simple type " + getDescription() + " is not a simple type", this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Type-check a constructor or cast expression whose target type is this type
     *
     * @param expression the operand to be type-checked
     * @param kind       Token.CAST, Token.CASTABLE, or Token.VALIDATE
     * @param schema     the schema containing the types in question. Primarily used to determine
     *                   what other schema components are in scope (because of xpath-default-namespace etc)
     * @throws XPathException if the expression is statically known to fail
     */

    public void analyzeContentExpression(Expression expression, int kind, Schema schema) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, kind);
    }

    /**
     * Atomize an element or attribute node whose type is this simple type
     *
     * @param node the element or attribute. The caller is responsible for ensuring that this is correct
     * @return the atomized value
     * @throws XPathException if the value cannot be atomized
     */

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        // A nilled node atomizes to the empty sequence whatever its type.
        if (node.isNilled()) {
            return AtomicArray.EMPTY_ATOMIC_ARRAY;
        }
        try {
            NamespaceResolver resolver = null;
            if (isNamespaceSensitive()) {
                // Namespace-sensitive values are resolved against the element's own namespaces,
                // or, for an attribute, against its parent element's namespaces.
                resolver = node.getNodeKind() == Type.ELEMENT ? node.getAllNamespaces() : node.getParent().getAllNamespaces();
            }
            return getTypedValue(node.getUnicodeStringValue(), resolver, getConfiguration().getConversionRules());
        } catch (ValidationException err) {
            // The node's annotation says the value already matched this type, so a failure here is
            // reported as an internal error rather than a validation error.
            throw new XPathException("Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    /**
     * Check whether a simple type is validly derived from a given type, following the rules in XML Schema Part 1,
     * section 5.15
     *
     * @param d          the derived type
     * @param b          the base type
     * @param derivation bit-significant set of the derivation methods that are disallowed
     * @return null if the type derivation is valid; otherwise a message indicating
     * the error, which could be an internal error.
     */

    public static String isTypeDerivationOK(SimpleType d, SchemaType b, int derivation)
            throws MissingComponentException {
        // The restriction block is checked before anything else, so a blocked restriction fails
        // even when d's base is b. Otherwise the check climbs d's base chain one step at a time,
        // keeping the last failure reason for the final message.
        if (d == b) {
            return null;      // shortcut this one
        }

        if ((derivation & SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }

        SchemaType actualBase = d.getBaseType();
        if (actualBase != null && !actualBase.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            return "Simple type derivation is not OK: the base type of type " + d.getDescription() +
                    " does not allow derivation by restriction";
        }

        // if b is the base type then we're all done

        if (actualBase == b || actualBase.getFingerprint() == b.getFingerprint()) {
            return null;
        }

        String reason = null;

        if (actualBase != AnyType.INSTANCE) {
            // if the actual base type is not a simple type, then it must be a complex type

            if (!(actualBase instanceof SimpleType)) {
                try {
                    UserComplexType.checkTypeDerivation((ComplexType) actualBase, b, derivation);
                    return null;
                } catch (SchemaException err) {
                    reason = err.getMessage();
                    // not immediately fatal
                }
            } else {
                reason = isTypeDerivationOK((SimpleType) actualBase, b, derivation);
                if (reason == null) {
                    return null;
                }
            }
        }

        // a list or union type is validly derived from xs:anySimpleType

        if ((d.isListType() || d.isUnionType()) && b == AnySimpleType.INSTANCE) {
            return null;
        }

        // b may be a union type without facets of which the type is derived from a member

        if (b.isSimpleType() && ((SimpleType) b).isUnionType() && b != ErrorType.getInstance()
                && ((UserUnionType) b).getExtendedFacetList().isEmpty()) {
            for (TypeReference ref : ((UserUnionType) b).getMemberTypeReferences()) {
                SimpleType member = (SimpleType) ref.getTarget();
                reason = isTypeDerivationOK(d, member, derivation);

                if (reason == null) {
                    return null;
                }
            }
        }

        // A nested reason that is itself a "not validly derived" message is dropped, so the chain
        // of recursive calls yields one sentence instead of repeating the same wording.
        return "The type " + d.getDescription() + " is not validly derived from the type " +
                b.getDescription() + (reason == null || reason.contains(" is not validly derived from the type ")
                ? "" : ". " + reason);
    }

    public List<Facet> getLocalFacetList() {
        return facetList;
    }

    /**
     * Apply preprocessing to the input string, as defined by any preprocessing facets of the type.
     *
     * @param input the input character sequence
     * @return the pre-processed character sequence
     * @throws ValidationException if preprocessing fails
     */

    public UnicodeString preprocess(UnicodeString input) throws ValidationException {
        // Preprocess facets run in extended-list order, local before inherited, and each one
        // receives the previous one's output.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).preprocess(input);
            }
        }
        return input;
    }

    /**
     * Apply postprocessing to an output string after atomizing and casting to a string, as defined by any
     * preprocessing facets of the type
     * @param input the output string
     * @return the post-processed string
     * @throws ValidationException if postprocessing fails
     */

    public UnicodeString postprocess(UnicodeString input) throws ValidationException {
        // Uses the same facets and the same order as preprocess.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).postprocess(input);
            }
        }
        return input;
    }


    /**
     * Check whether the value of the simple type conforms to the fixed facets
     *
     * @param primitiveValue the value to be checked; must be in the value space of the primitive base type.
     *                       Currently, a single atomic value or a SequenceExtent (list value) can be supplied.
     * @param lexicalValue   the value in lexical space; may be supplied as an alternative to primitiveValue for
     *                       use with pattern facets. Can be null, in which case the string value of
     *                       primitiveValue is used.
     * @param facets         the facets to be tested
     * @param rules          the conversion rules to be used for this validation
     * @return a ValidationFailure object describing the validation failure if validation of any of the specified facets fails.
     * Return null if validation succeeds.
     */

    public ValidationFailure checkAgainstFacets(
            AtomicSequence primitiveValue, UnicodeString lexicalValue,
            List<Facet> facets,
            ConversionRules rules) {

        // Pattern facets see the whitespace-normalized lexical form, computed once for all of
        // them. When no lexical value is supplied, the string value of primitiveValue is used
        // without further normalization. Facets are tested in list order and the first failure is
        // returned, so the order decides which failure is reported.
        UnicodeString normalizedValue = null;

        for (Facet f : facets) {
            // compute the normalized value only once for all pattern facets
            if (f instanceof PatternFacet) {
                if (normalizedValue == null) {
                    if (lexicalValue == null) {
                        normalizedValue = primitiveValue.getUnicodeStringValue();
                    } else {
                        normalizedValue = applyWhitespaceNormalization(lexicalValue);
                    }
                }
                if (!f.testAtomicValue(new StringValue(normalizedValue))) {
                    return makeValidationFailure(primitiveValue, this, f);
                }
            } else if (f instanceof AssertionFacet) {
                // An AtomicValue is tested as a single value. Any other AtomicSequence is treated
                // as a list value.
                if (primitiveValue instanceof AtomicValue) {
                    if (!((AssertionFacet) f).testAtomicValue((AtomicValue) primitiveValue, rules)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                } else {
                    if (!((AssertionFacet) f).testListValue(primitiveValue, rules)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            } else {
                if (primitiveValue instanceof AtomicValue) {
                    if (!f.testAtomicValue((AtomicValue) primitiveValue)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                } else {
                    if (!f.testListValue(primitiveValue)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            }
        }
        return null;
    }

    public static ValidationFailure makeValidationFailure(AtomicSequence primitiveValue, SimpleType type, Facet f) {
        String message = "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) +
                " contravenes the " + f.getName() + " facet " + (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + " ") +
                "of the type " + type.getDescription();
        if (f.getMessage() != null) {
            message += ". " + f.getMessage();
        }
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(2, f.getConstraintName(), "1");
        // Every facet failure carries error code FORG0001. The constraint reference points to the
        // facet's constraint name in part 2.
        ve.setErrorCode("FORG0001");
        return ve;
    }

    private static String displayValue(AtomicSequence primitiveValue) {
        String v = primitiveValue.getUnicodeStringValue().toString();
        // Long values are cut for the message. A 40-character value shows its first 30 characters
        // followed by "...".
        if (v.length() > 30) {
            v = v.substring(0, 30) + "...";
        }
        return v;
    }

    /**
     * Second-level validation of the type
     *
     * @param compiler used to display errors and warnings
     * @throws net.sf.saxon.type.SchemaException
     *          if a component of the type is missing
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Runs only on an UNVALIDATED type. The base is elaborated first, so its facets are
        // converted and merged before this type's facets are compared with it. Value range facets
        // are converted to the built-in base type, not the immediate base type.
        if (getValidationStatus() == SchemaValidationStatus.UNVALIDATED) {
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent) getBaseType()).elaborate(compiler);
            }
            // Convert all ValueRangeFacets to the built-in base type of this type
            for (Facet facet : facetList) {
                if (facet instanceof ValueRangeFacet) {
                    ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBuiltInBaseType(), getConfiguration());
                }
            }
            mergeEnumerationFacets(compiler);
            setValidationStatus(SchemaValidationStatus.VALIDATED);
        }
    }

    /**
     * Serialize the schema component
     *
     * @param serializer the serialization context
     * @throws XPathException if serialization fails for any reason
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);

        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        // The final tokens are space-separated. Restriction plus union gives "restriction union".
        // Extension is not written here.
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0) {
                ex = "restriction";
            }
            if ((finalProhibitions & DERIVATION_LIST) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "list";
            }
            if ((finalProhibitions & DERIVATION_UNION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);

        }
        serializeVariety(serializer);
        // Only the first enumeration set is written. Local facets precede inherited ones, so this
        // is the local set when one exists.
        boolean seenEnumeration = false;
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    continue;
                }
                seenEnumeration = true;
            }
            f.serializeFacet(serializer);
        }

        serializer.endElement();
    }

    /**
     * Serialize the variety of this type (union, list, atomic)
     *
     * @param serializer the serializer to be used
     * @throws XPathException if serialization fails
     */

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Shared constants returned by the component function, so repeated calls do not allocate.
     */
    private static final StringValue SV_SIMPLE_TYPE_DEFINITION = new StringValue(Latin1.of("Simple Type Definition"));
    private static final StringValue SV_RESTRICTION = new StringValue(Latin1.of("restriction"));
    private static final StringValue SV_EXTENSION = new StringValue(Latin1.of("extension"));
    private static final StringValue SV_LIST = new StringValue(Latin1.of("list"));
    private static final StringValue SV_UNION = new StringValue(Latin1.of("union"));

    /**
     * Get a function item representing this type in the schema components model
     *
     * @return a function item describing this type as used in the schema components model
     */

    public FunctionItem getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    public static FunctionItem getComponentAsFunction(SimpleType type) {
        // The first argument names the property, and unknown names yield the empty sequence. Each
        // call builds its result afresh from the type.
        CallableDelegate function = new CallableDelegate((context, arguments) -> {
        String key = arguments[0].head().getStringValue();
        switch (key) {
        case "class":
            return SV_SIMPLE_TYPE_DEFINITION;

        case "implementation":
            return new ObjectValue<SimpleType>(type);

        case "name":
            if (type.isAnonymousType()) {
                return EmptySequence.INSTANCE;
            } else {
                return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
            }

        case "target namespace":
            if (type.isAnonymousType()) {
                return EmptySequence.INSTANCE;
            } else {
                return new AnyURIValue(type.getTargetNamespace().toUnicodeString());
            }

        case "final":
            List<AtomicValue> list = new ArrayList<>();
            int f = type.getFinalProhibitions();
            if ((f & SchemaType.DERIVATION_RESTRICTION) != 0) {
                list.add(SV_RESTRICTION);
            }
            if ((f & SchemaType.DERIVATION_EXTENSION) != 0) {
                list.add(SV_EXTENSION);
            }
            if ((f & SchemaType.DERIVATION_LIST) != 0) {
                list.add(SV_LIST);
            }
            if ((f & SchemaType.DERIVATION_UNION) != 0) {
                list.add(SV_UNION);
            }
            // With no prohibitions, the result is an empty array rather than the empty sequence.
            return new AtomicArray(list);

        case "context":
            if (type.isAnonymousType()) {
                // Anonymous types reaching this branch must be UserSimpleType, or the cast fails.
                UserSimpleType stype = (UserSimpleType) type;
                SchemaComponent contextComponent = stype.getContextComponent();
                if (contextComponent == null) {
                    return EmptySequence.INSTANCE;
                } else {
                    return contextComponent.getComponentAsFunction();
                }

            } else {
                return EmptySequence.INSTANCE;
            }

        case "base type definition":
            return type.getBaseType().getComponentAsFunction();

        case "facets":
            if (type instanceof UserSimpleType) {
                List<Item> list2 = new ArrayList<Item>();
                for (Facet f2 : ((UserSimpleType) type).getExtendedFacetList()) {
                    list2.add(f2.getFacetAsFunctionItem());
                }
                return SequenceExtent.makeSequenceExtent(list2);
            } else if (type instanceof BuiltInAtomicType) {
                // Built-in atomic types report the facets implied by their definition, computed
                // fresh on each call.
                List<Facet> facetList =
                        getExtendedFacetList((BuiltInAtomicType) type, context.getConfiguration());
                List<Item> list2 = new ArrayList<Item>();
                for (Facet f2 : facetList) {
                    list2.add(f2.getFacetAsFunctionItem());
                }
                return SequenceExtent.makeSequenceExtent(list2);
            } else {
                return EmptySequence.INSTANCE;
            }

        case "fundamental facets":
            return EmptySequence.INSTANCE;

        case "variety":
            String variety = "atomic";
            if (type.isListType()) {
                variety = "list";
            } else if (type.isUnionType()) {
                variety = "union";
            }
            return new StringValue(variety);

        case "primitive type definition":
            // xs:anyAtomicType, list types and union types have no primitive type definition.
            if (type == BuiltInAtomicType.ANY_ATOMIC || !type.isAtomicType()) {
                return EmptySequence.INSTANCE;
            } else {
                return getComponentAsFunction(((AtomicType) type).getPrimitiveItemType());
            }

        case "item type definition":
            if (type.isListType()) {
                return ((ListType) type).getItemType().getComponentAsFunction();
            } else {
                return EmptySequence.INSTANCE;
            }

        case "member type definitions":
            if (type.isUnionType()) {
                List<Item> list2 = new ArrayList<>();
                for (TypeReference member : ((UserUnionType) type).getMemberTypeReferences()) {
                    list2.add(member.getTarget().getComponentAsFunction());
                }
                return SequenceExtent.makeSequenceExtent(list2);
            } else {
                return EmptySequence.INSTANCE;
            }

        default:
            return EmptySequence.INSTANCE;
        }
    });
        return new CallableFunction(function::call, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Anonymous types match any other anonymous type with an apparently equal base. Named types
     * must also share a fingerprint. The atomic and list flags must agree as well.
     */
    public boolean apparentlyEquals(Object obj) {
        if (obj instanceof UserSimpleType) {
            UserSimpleType ust = (UserSimpleType) obj;
            return (isAnonymousType() ? ust.isAnonymousType() : getFingerprint() == ust.getFingerprint()) &&
                    PreparedSchema.apparentlyEqual(getBaseType(), ust.getBaseType()) &&
                    isAtomicType() == ust.isAtomicType() &&
                    isListType() == ust. isListType();
        } else {
            return false;
        }
    }

    /**
     * Get a list of the facets implied by the definition of a built-in atomic type
     *
     * @param type   the built-in atomic type
     * @param config the Saxon configuration
     * @return the list of facets
     */

    private static List<Facet> getExtendedFacetList(BuiltInAtomicType type, Configuration config) {
        // Saxon treats the facets of some built-in types as if they were additional facets

        List<Facet> list = new ArrayList<Facet>(4);

        // New facet objects are built on every call, so callers may keep or change the list.
        int prim = type.getPrimitiveType();
        int fp = type.getFingerprint();
        
        if (prim == StandardNames.XS_INTEGER) {
            // types derived from xs:integer have range facets

            IntegerValue min = Int64Value.getMinInclusive(type);
            // A null bound means the type is unbounded on that side, and no facet is added for it.
            if (min != null) {
                MinInclusiveFacet facet = new MinInclusiveFacet();
                facet.setRequiredValue(min);
                list.add(facet);
            }
            IntegerValue max = Int64Value.getMaxInclusive(type);
            if (max != null) {
                MaxInclusiveFacet facet = new MaxInclusiveFacet();
                facet.setRequiredValue(max);
                list.add(facet);
            }
        } else if (prim == StandardNames.XS_STRING) {
            // types derived from xs:string have pattern facets

            switch (fp) {
                case 555: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
                    list.add(pat);
                    break;
                }
                case 556: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\c+");
                    list.add(pat);
                    break;
                }
                case 558: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    break;
                }
                // These four fingerprints get two pattern facets, and a value must match both. The
                // second pattern excludes a colon.
                case 559:
                case 560:
                case 561:
                case 563: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    pat = new PatternFacet(config);
                    pat.setValue("[\\i-[:]][\\c-[:]]*");
                    list.add(pat);
                    break;
                }
                default:
                    break;
            }
        } else if (fp == 634) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^YM]*(T.*)?");
            list.add(pat);
        } else if (fp == 633) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^DT]*");
            list.add(pat);
        } else if (fp == 565) {
            ExplicitTimezoneFacet etf = new ExplicitTimezoneFacet();
            try {
                etf.setValue("required");
            } catch (SchemaException e) {
                // Setting "required" is not expected to fail. If it does, this is treated as a
                // broken invariant rather than a schema error.
                throw new AssertionError(e);
            }
            list.add(etf);
        }
        return list;
    }

}

package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.coercion.CoercionPlan;
import net.sf.saxon.type.coercion.UnionCoercionPlan;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * Specialisation of SimpleType representing schema-specified union types. Supports schema-aware processing.
 */
public class UserUnionType extends UserSimpleType implements PlainType, UnionType {

    /**
     * The genre is ATOMIC even though isAtomicType() returns false; callers that branch on genre
     * treat this union like an atomic item type.
     */
    @Override
    public Genre getGenre() {
        return Genre.ATOMIC;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return getTypeName();
    }

    /**
     * List of member type references (in the schema document)
     */
    private List<TypeReference> memberTypeReferences;

    /**
     * Cached answer for isPlainType(): -1 means not yet computed, 0 means false and 1 means true.
     */
    private int isPlainUnion = -1;

    /**
     * Create a union type
     */
    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        memberTypeReferences = new ArrayList<>(3);
    }

    /**
     * Set the list of type references (names to be resolved later in the processing)
     * @param members For a union , a list of TypeReference objects identifying the member types
     */
    public void setMemberTypeReferences(List<TypeReference> members) {
        // Passing null here is allowed: the next getMemberTypeReferences() call then inherits the
        // list from a union base type, or uses an empty list.
        memberTypeReferences = members;
    }

    /**
     * Appends to the current list, creating it first if it is null.
     */
    public void addMemberTypeReference(TypeReference member) {
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<>(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Get the member type references
     * @return the references
     */
    public List<TypeReference> getMemberTypeReferences() {
        // With no references of its own, a type derived from a union base reuses the base union's
        // list object, not a copy. Any other base gives an immutable empty list.
        if (memberTypeReferences == null) {
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
            } else {
                memberTypeReferences = Collections.emptyList();
            }
        }
        return memberTypeReferences;
    }

    /**
     * Get a list of all the possible item types that this item type can match. This is defined for individual
     * item types (such as node kinds) and for union types (such as union types or the type item()). The result
     * is a list of primitive item types (or node kinds, in the case of XPath) that the item type can match.
     *
     * @return an iterator over the alternatives present in the union. If this type is not a union type, returns
     *         a singleton list containing only the result of getPrimitiveItemType().
     */

    @Override
    public Iterable<? extends ItemType> getAlternatives() {
        return getPlainMemberTypes();
    }

    /**
     * Determine whether this type is an atomic type
     *
     * @return false, always
     */

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this union type has a member type which is a list type
     *
     * @return true if the union has a member type which is a list type; false
     *         otherwise
     */

    @Override
    public boolean containsListType() throws MissingComponentException {
        // Nested unions are searched recursively, so a list type at any depth makes this true. An
        // unresolved member throws MissingComponentException to the caller.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType) ref.getTarget();
            if (type.isListType()) {
                return true;
            } else if (type.isUnionType() && ((UserUnionType)type).containsListType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this union type is a "plain type", that is, whether it is a union of atomic types
     * @return true if this is a union of atomic types (not list types or union types)
     */

    @Override
    public boolean isPlainType() {
        if (isPlainUnion == -1) {
            // A union derived from another union is never reported as plain, whatever its members
            // are, and that answer is cached.
            if (((SimpleType) getBaseType()).isUnionType()) {
                isPlainUnion = 0;
                return false;
            }
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    SimpleType st = (SimpleType) ref.getTarget();
                    if (!(st instanceof ItemType && ((ItemType) st).isPlainType())) {
                        isPlainUnion = 0;
                        return false;
                    }
                } catch (MissingComponentException e) {
                    // Nothing is cached here, so a later call after the reference resolves
                    // computes the answer again.
                    return false;
                }
            }
            isPlainUnion = 1;
        }
        return isPlainUnion == 1;
    }

    /**
     * Get the result type of casting a value to this type
     *
     * @return this type, unless this type is or contains list types, in
     *         which case xs:anyAtomicType
     */

    /*@NotNull*/
    @Override
    public SequenceType getResultTypeOfCast() {
        try {
            if (isPlainType()) {
                return SequenceType.optional(this);
            }
            if (containsListType()) {
                return SequenceType.ATOMIC_SEQUENCE;
            }
            // This point is reached only for a non-plain union with no list member. Given the
            // check above, that means the base type is itself a union, so the answer comes from
            // the base.
            return ((UserUnionType) getBaseType()).getResultTypeOfCast();
        } catch (MissingComponentException e) {
            // An unresolved member gives the widest result type rather than an exception.
            return SequenceType.ATOMIC_SEQUENCE;
        }
    }

    /**
     * Ask whether this union type has a member type that is an ID type
     *
     * @return true if any member type is an ID type
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this union type is or is derived from an IDREF or IDREFS type
     *
     * @return true if the union is or is derived from IDREF(S)
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this Simple Type is a built-in type
     *
     * @return true if this SimpleType is built-in
     */

    @Override
    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this is a list type - always false
     */

    @Override
    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this is a union type - always true
     */

    @Override
    public boolean isUnionType() {
        return true;
    }

    /**
     * Get the UType of a simple type
     *
     * @return the UType, a mask indicating all the primitive types that values of this type
     *         can belong to
     */

    @Override
    public UType getUType() {
        // A union with no members yields VOID. Any member that is not a plain type, or that cannot
        // be resolved, makes the whole call fail with UnsupportedOperationException.
        UType u = UType.VOID;
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType st = (SimpleType) ref.getTarget();
                if (st instanceof PlainType) {
                    u = u.union(((PlainType) st).getUType());
                } else {
                    throw new UnsupportedOperationException("Union type is not a plain type");
                }
            } catch (MissingComponentException e) {
                throw new UnsupportedOperationException("Union type is not a plain type. " + e.getMessage());
            }
        }
        return u;
    }

    /**
     * Return the basic alpha code
     */

    @Override
    public String getBasicAlphaCode() {
        return "A";
    }

    /**
     * Determine whether the atomic type is namespace-sensitive, that is, if its value space
     * contains QNames or NOTATION values
     *
     * @return true if the type is namespace sensitive
     */

    @Override
    public boolean isNamespaceSensitive() {
        try {
            for (TypeReference ref : getMemberTypeReferences()) {
                SimpleType st = (SimpleType) ref.getTarget();
                if (st.isNamespaceSensitive()) {
                    return true;
                }
            }
            return false;
        } catch (MissingComponentException e) {
            // An unresolved member is assumed to be namespace-sensitive, so callers keep namespace
            // context rather than discard it.
            return true;
        }
    }

    /**
     * Validate the component. This checks various things that
     * can only be checked once all the components of the schema have been loaded.
     *
     * @param compiler The SchemaCompiler for this Schema. This is used
     *                 during validation of schema components.
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // VALIDATED and INVALID both return at once, so each type is checked at most once.
        // VALIDATING means validate() was re-entered while this type was still being validated,
        // which is reported as a circular definition.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case VALIDATING:
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                return false;
            default:
                result = super.validate(compiler);
                // The status must be VALIDATING before the cycle search, so that a re-entrant
                // validate() on this type is detected as circular.
                setValidationStatus(SchemaValidationStatus.VALIDATING);
                // Called for its side effect: it fills in the member list inherited from a union
                // base before lookForCycles walks it.
                getMemberTypeReferences();
                lookForCycles(new Stack<SchemaComponent>(), compiler);
                setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
                return result;
        }
    }

    /**
     * This method is a fixup for erroneous schemas. In the case of forward references
     * some of the members of the union may not have fully elaborated value types yet; yet Saxon needs
     * these in order to proceed. The type has been validated, so if there has been no type error
     * we should be OK.
     *
     * @param compiler The SchemaCompiler for this Schema. This supplies error reporting facilities
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Members are elaborated before this type, so this type's own elaboration sees members
        // whose value types are already filled in.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType member = (SimpleType) ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType) member).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * Ask whether this component has a circularity, that is, whether its
     * definition depends on itself.
     *
     * @param references a set of component references to be used in the
     *                   search.
     * @param compiler The SchemaCompiler for this Schema. This is used
     *                 during validation of schema components.
     */


    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler)
            throws SchemaException {
        // The stack holds the unions on the current path of the search. Finding this type already
        // on it means its definition reaches itself.
        for (Object reference : references) {
            if (((SchemaType) reference).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                // Halt further processing
                throw new SchemaException("Circular definition found");
            }
        }
        // Pushed before visiting the members and popped after them, so the stack reflects only the
        // current path.
        references.push(this);
        for (TypeReference ref : getMemberTypeReferences()) {
            // Members that still cannot be resolved are skipped, not reported, by this search.
            ref.tryToResolve(compiler, false);
            if (ref.isResolved()) {
                SchemaType st = (SchemaType) ref.getTarget();
                // A schema-document definition is replaced by its working type after fixup, so the
                // checks below act on the compiled type.
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition) st).fixup(compiler);
                    st = ((SimpleTypeDefinition) st).getWorkingType();
                }
                if (st instanceof UserUnionType) {
                    // spool down the derivation chain to find cycles
                    ((UserUnionType) st).lookForCycles(references, compiler);
                    // spool up the derivation chain to ensure each is safe
                    while (true) {
                        // Every union on the member's base-type chain is checked as well, stopping
                        // at the first base that is not a UserUnionType.
                        SchemaType stb = st.getBaseType();
                        if (stb instanceof UserUnionType) {
                            ((UserUnionType) stb).lookForCycles(references, compiler);
                            st = stb;
                        } else {
                            break;
                        }
                    }
                } else if (st instanceof UserListType) {
                    SimpleType it = ((UserListType) st).getItemType();
                    if (it instanceof SimpleTypeDefinition) {
                        ((SimpleTypeDefinition) it).fixup(compiler);
                        it = ((SimpleTypeDefinition) it).getWorkingType();
                    }
                    // A list whose item type is this union is circular, even though the item type
                    // is never pushed on the stack.
                    if (it.isSameType(this)) {
                        compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                        // Halt further processing
                        throw new SchemaException("Circular definition found");
                    } else if (it instanceof UserUnionType) {
                        ((UserUnionType) it).lookForCycles(references, compiler);
                        // spool up the derivation chain to ensure each is safe
                        while (true) {
                            SchemaType stb = it.getBaseType();
                            if (stb instanceof UserUnionType) {
                                ((UserUnionType) stb).lookForCycles(references, compiler);
                                it = (UserUnionType) stb;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        references.pop();
    }

    /*@Nullable*/

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        ValidationFailure result = null;
        SimpleType matchingType = null;
        // Members are tried in declaration order, and the first one that accepts the value is
        // used. An unresolved member records a failure but does not stop the search.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType) ref.getTarget();
            } catch (MissingComponentException e) {
                result = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " +
                        e.getMessage());
            }
            if (type != null) {
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err == null) {
                    matchingType = type;
                    break;
                }
            }
        }
        if (matchingType != null) {
            // If there is a base type to check, validate against this too
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                // Check types derived from the matched member type by applying facets.
                // Note we also need to be checking against other member types of the base derived union type,
                // but we don't bother for now
                try {
                    // Whitespace is normalised using the rules of the matched member, not of this
                    // union. The typed value from that member is then checked against this type's
                    // facets, including inherited ones.
                    int action = matchingType.getWhitespaceAction();
                    value = Whitespace.applyWhitespaceNormalization(action, value);
                    AtomicSequence typedValue = matchingType.getTypedValue(value, nsResolver, rules);
                    result = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                } catch (XPathException e) {
                    result = new ValidationFailure(
                            "Value " + Err.wrap(value, 4) +
                                    " does not match base type of union type " + getDescription());
                }
            } else {
                // Validation passed against all types in the union - no further facets apply
                result = null;
            }
        } else {
            // Validation failed again all the member types
            if (result == null) {
                result = new ValidationFailure(
                    "Value " + Err.wrap(value, 4) +
                            " does not match any member of union type " + getDescription());
            }
        }
        return result;
    }

    /*@Nullable*/

    @Override
    public ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        return checkAgainstFacets(value, value.getCanonicalLexicalRepresentation(), getExtendedFacetList(), rules);
    }

    /*@Nullable*/
    private SimpleType getMatchingMemberType(UnicodeString value, NamespaceResolver resolver,
                                             ConversionRules rules) {
        // Unresolved members are skipped, and null is returned when no member accepts the value.
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType type = (SimpleType) ref.getTarget();
                ValidationFailure err = type.validateContent(value, resolver, rules);
                if (err == null) {
                    return type;
                }
            } catch (MissingComponentException e) {
                // ignore it and move on
            }
        }
        return null;
    }

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver,
                                    ConversionRules rules)
    throws ValidationException {
        AtomicSequence result = null;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type;
            try {
                // Unlike validateContent(), an unresolved member stops the search at once with an
                // exception.
                type = (SimpleType) ref.getTarget();
            } catch (MissingComponentException e) {
                ValidationFailure ve = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " +
                        e.getMessage());
                ve.setSchemaType(this);
                throw ve.makeException();
            }
            try {
                ValidationFailure err = type.validateContent(value, resolver, rules);
                if (err == null) {
                    result = type.getTypedValue(value, resolver, rules);
                    break;
                }
            } catch (ValidationException e) {
                // value not valid against this member type
                continue;
            }
        }
        if (result != null) {
            // If there is a base type to check, validate against this too
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                // Check against other types derived from the matched member type by applying facets.
                // Note we also need to be checking against other member types of the base derived union type,
                // but we don't bother for now
                AtomicSequence typedValue = ((UserUnionType) base).getTypedValue(value, resolver, rules);
                ValidationFailure failure = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                if (failure != null) {
                    throw failure.makeException();
                }
            }
            return result;
        } else {
            ValidationFailure ve = new ValidationFailure(
                    "Value " + Err.wrap(value, 4) +
                            " does not match any member of union type " + getDescription());
            ve.setSchemaType(this);
            throw ve.makeException();
        }
    }

    /**
     * Serialize the content of this type definition
     *
     * @param serializer used to get output destination
     */

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        StringBuilder sb = new StringBuilder(64);
            // memberTypes is a space-separated list of type links, for example "A B" for two
            // members.
            for (TypeReference ref : getMemberTypeReferences()) {
                SimpleType type = (SimpleType) ref.getTarget();
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                sb.append(serializer.getTypeLink(type));
            }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    @Override
    public boolean matches(Item item) {
        // Only atomic values can match. Nodes and function items are rejected before any member is
        // consulted.
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                PlainType pt = (PlainType)ref.getTarget();
                if (pt.matches(item)) {
                    return true;
                }
            } catch (MissingComponentException e) {
                // One unresolved member makes the whole match fail, even if a later member would
                // have matched.
                return false;
            }
        }
        return false;
    }

    /**
     * Get the primitive item type of this union type
     * @return xs:anyAtomicType, always
     */

    @Override
    public AtomicType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    @Override
    public int getPrimitiveType() {
        return 632;
    }

    @Override
    public PlainType getAtomizedItemType() {
        return this;
    }

    @Override
    public boolean isAtomizable(/*@NotNull*/ TypeHierarchy th) {
        return true;
    }

    @Override
    public List<? extends PlainType> getPlainMemberTypes() throws MissingComponentException {
        // The result is depth-first in declaration order, and duplicates are kept.
        List<PlainType> s = new ArrayList<PlainType>(10);
        gatherPlainMemberTypes(s);
        return s;
    }

    /**
     * Internal helper method used to implement {@link #getPlainMemberTypes()}
     * @param s the accumulated list of plain member types
     * @throws MissingComponentException if the any of the component union definitions cannot be resolved
     */

    private void gatherPlainMemberTypes(List<PlainType> s) throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            // A nested union is not added itself: its own members are added in its place.
            if (pt instanceof PlainType && !(pt instanceof UserUnionType)) {
                s.add((PlainType)pt);
            }
            if (pt instanceof UserUnionType) {
                ((UserUnionType)pt).gatherPlainMemberTypes(s);
            }
        }
    }

    /**
     * Get the default priority when this ItemType is used as an XSLT pattern
     *
     * @return the default priority; or -1 if no default priority is defined
     */
    @Override
    public double getDefaultPriority() {
        try {
            // The result is the product of the members' priorities: two members at 0.5 give 0.25,
            // and a union with no members gives 1.0.
            double result = 1.0;
            for (PlainType t : getPlainMemberTypes()) {
                result = result * t.getDefaultPriority();
            }
            return result;
        } catch (MissingComponentException e) {
            return -1;
        }
    }

    /**
     * Get a description of this type for use in error messages
     */

    @Override
    public String toString() {
        if (isAnonymousType()) {
            // Build the description using the member types of the union
            StringBuilder fsb = new StringBuilder(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                String member = ref.getTargetComponentName().getDisplayName();
                fsb.append(member);
                fsb.append(", ");
            }
            // Strips the trailing ", " left by the last member, so members a and b give "union(a,
            // b)".
            fsb.setLength(fsb.length() - 2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getDisplayName();
        }
    }

    /**
     * Get a string representation of the type suitable for use in export() format;
     * for anonymous types this is a regular type expression; for named types it is the EQName
     */

    @Override
    public String toExportString() {
        if (isAnonymousType()) {
            // Build the description using the member types of the union
            StringBuilder fsb = new StringBuilder(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    PlainType member = (PlainType)ref.getTarget();
                    fsb.append(member.toExportString());
                } catch (MissingComponentException err) {
                    // An unresolved member is exported as xs:anyAtomicType.
                    fsb.append("xs:anyAtomicType");
                }
                fsb.append(", ");
            }
            fsb.setLength(fsb.length() - 2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getEQName();
        }
    }

    /**
     * Get a description of the type for use in messages. For anonymous types,
     * the description lists the member types of the union.
     */
    @Override
    public String getDescription() {
        if (isAnonymousType()) {
            return toString();
        } else {
            return super.getDescription();
        }
    }

    @Override
    public CoercionPlan getCoercionPlan(int backwardsCompatibility) {
        // Values of 40 and above select INSTANCE40; anything lower selects INSTANCE31.
        return backwardsCompatibility >= 40
                ? UnionCoercionPlan.INSTANCE40
                : UnionCoercionPlan.INSTANCE31;
    }

    @Override
    public Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        // Only atomic items get an explanation, and the genre test is what makes the cast to
        // AtomicValue below hold.
        if (item.getGenre() == Genre.ATOMIC) {
            String message = "This is a union type, and the supplied value "
                    + Err.depict(item)
                    + " of type " + ((AtomicValue)item).getItemType().getDescription()
                    + " does not match any of its member types";
            return Optional.of(message);
        }
        return Optional.empty();
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserListType;
import com.welromex.ee.schema.UserSchemaComponent;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A simple type as defined by an xs:simpleType element in a schema document, before its variety is
 * known. The xs:simpleType element and its xs:restriction, xs:list or xs:union child record the
 * properties of the type here. When the references to other types have been resolved (in
 * {@link #fixup(SchemaCompiler)}), the definition creates its working type: a
 * {@link UserAtomicType}, {@link UserListType} or {@link UserUnionType} holding the same
 * properties, which takes the place of the definition in the compiled schema.
 */

public class SimpleTypeDefinition extends UserSimpleType {

    private UserSimpleType workingType;
    private TypeReference itemTypeReference;
    private List<TypeReference> memberTypeReferences = null;
    private RegularExpression tokenSeparator;
    private StructuredQName containingDeclarationName;
    private boolean containingDeclarationIsElement;

    /**
     * Create a simple type definition
     *
     * @param config the configuration
     */

    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set the derivation method by name
     *
     * @param method "restriction", "list" or "union"
     */

    public void setDerivationMethodName(String method) {
        switch (method) {
            case "list":
                setDerivationMethod(DERIVATION_LIST);
                break;
            case "union":
                setDerivationMethod(DERIVATION_UNION);
                break;
            default:
                setDerivationMethod(DERIVATION_RESTRICTION);
                break;
        }
    }

    /**
     * Set the reference to the item type, for a type derived by list
     *
     * @param ref the reference to the item type
     */

    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    /**
     * Add a reference to a member type, for a type derived by union
     *
     * @param ref the reference to the member type
     */

    public void addMemberTypeReference(TypeReference ref) {
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<>();
        }
        memberTypeReferences.add(ref);
    }

    /**
     * Set the regular expression that separates the items of a list value (saxon:separator)
     *
     * @param separator the regular expression
     */

    public void setTokenSeparator(RegularExpression separator) {
        tokenSeparator = separator;
    }

    /**
     * Record the declaration of the element or attribute that contains this (anonymous) type
     *
     * @param name      the name of the containing declaration
     * @param isElement true for an element declaration, false for an attribute declaration
     */

    public void setContainingDeclaration(StructuredQName name, boolean isElement) {
        containingDeclarationName = name;
        containingDeclarationIsElement = isElement;
    }

    /**
     * Get the working type: the atomic, list or union type created from this definition
     *
     * @return the working type, or null if the definition has not yet been fixed up
     */

    public UserSimpleType getWorkingType() {
        return workingType;
    }

    @Override
    public String getDescription() {
        if (isAnonymousType() && containingDeclarationName != null) {
            return "the anonymous type of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                    containingDeclarationName.getDisplayName();
        }
        return super.getDescription();
    }

    @Override
    public boolean isAtomicType() {
        return workingType != null ? workingType.isAtomicType() : getDerivationMethod() == DERIVATION_RESTRICTION
                && getBaseType() instanceof SimpleType && ((SimpleType) getBaseType()).isAtomicType();
    }

    @Override
    public boolean isListType() {
        return workingType != null ? workingType.isListType() : getDerivationMethod() == DERIVATION_LIST;
    }

    @Override
    public boolean isUnionType() {
        return workingType != null ? workingType.isUnionType() : getDerivationMethod() == DERIVATION_UNION;
    }

    @Override
    public boolean isNamespaceSensitive() {
        return requireWorkingType().isNamespaceSensitive();
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        return requireWorkingType().validateContent(value, nsResolver, rules);
    }

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        return requireWorkingType().getTypedValue(value, resolver, rules);
    }

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) {
        throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
    }

    private UserSimpleType requireWorkingType() {
        if (workingType == null) {
            throw new IllegalStateException("The simple type " + getDescription() + " has not been resolved");
        }
        return workingType;
    }

    /**
     * Resolve the references to other types, and create the working type, whose variety depends
     * on the derivation method and, for a restriction, on the variety of the base type
     *
     * @param compiler the schema compiler
     * @return true if the references were resolved and the working type was created
     * @throws SchemaException if an error is found that prevents further processing
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (workingType != null) {
            return getFixupStatus() != SchemaValidationStatus.INVALID;
        }
        if (getFixupStatus() == SchemaValidationStatus.VALIDATING) {
            compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATING);
        EnterpriseConfiguration config = getConfiguration();
        UserSimpleType working;
        TypeReference baseRef = getBaseTypeReference();
        int derivation = getDerivationMethod();
        if (derivation == DERIVATION_LIST || derivation == DERIVATION_UNION) {
            // the base type of a list or union type is xs:anySimpleType
            baseRef = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, config, this);
            baseRef.setTarget(AnySimpleType.INSTANCE);
            if (derivation == DERIVATION_LIST) {
                if (itemTypeReference == null || resolve(itemTypeReference, compiler) == null) {
                    return invalid();
                }
                UserListType list = new UserListType(config);
                list.setItemTypeReference(itemTypeReference);
                if (tokenSeparator != null) {
                    list.setTokenSeparator(tokenSeparator);
                }
                working = list;
            } else {
                if (memberTypeReferences == null) {
                    compiler.error("The union type " + getDescription() + " has no member types", this);
                    return invalid();
                }
                for (TypeReference member : memberTypeReferences) {
                    if (resolve(member, compiler) == null) {
                        return invalid();
                    }
                }
                UserUnionType union = new UserUnionType(config);
                union.setMemberTypeReferences(memberTypeReferences);
                working = union;
            }
        } else {
            if (baseRef == null) {
                compiler.error("The simple type " + getDescription() + " has no base type", this);
                return invalid();
            }
            SchemaType base = resolve(baseRef, compiler);
            if (base == null) {
                return invalid();
            }
            SimpleType simpleBase = simpleBaseType(base, compiler);
            if (simpleBase == null) {
                compiler.error("The base type of the simple type " + getDescription() +
                                       " is neither a simple type nor a complex type with simple content", this);
                return invalid();
            }
            if (simpleBase != base) {
                // the base of the content type of a complex type with simple content is the
                // content type of the complex base type
                baseRef = new TypeReference(simpleBase, config, this);
            }
            if (simpleBase.isListType()) {
                UserListType list = new UserListType(config);
                list.setItemTypeReference(new TypeReference(((ListType) simpleBase).getItemType(), config, this));
                working = list;
            } else if (simpleBase.isUnionType()) {
                UserUnionType union = new UserUnionType(config);
                // with no member types of its own, a restriction takes those of its base type
                union.setMemberTypeReferences(null);
                working = union;
            } else {
                working = new UserAtomicType(config);
            }
        }
        working.setTypeName(getStructuredQName(), getFingerprint());
        working.setLocator(this);
        working.setSchemaDocumentURI(getSchemaDocumentURI());
        working.setBaseTypeReference(baseRef);
        working.setDerivationMethod(derivation);
        working.setFinalProhibitions(getFinalProhibitions());
        working.setFacetList(getLocalFacetList());
        working.setRedefinitionLevel(getRedefinitionLevel());
        working.setContextComponent(getContextComponent());
        workingType = working;
        boolean result = working.fixup(compiler);
        setFixupStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * Resolve a reference to a type. If the target is itself a definition from a schema document,
     * it is fixed up first, and the reference is redirected to its working type.
     */

    private SchemaType resolve(TypeReference ref, SchemaCompiler compiler) throws SchemaException {
        SchemaType type = (SchemaType) PreparedSchema.validateReference(ref, compiler, false);
        if (type instanceof SimpleTypeDefinition) {
            SimpleTypeDefinition def = (SimpleTypeDefinition) type;
            if (!def.fixup(compiler)) {
                return null;
            }
            type = def.getWorkingType();
            ref.setTarget(type);
        }
        return type;
    }

    /**
     * Get the simple type whose variety a restriction of a given base type takes: the base type
     * itself if it is simple, or the simple content type of a complex base type with simple content
     * (the case for the content type of a complex type defined using xs:simpleContent)
     */

    private SimpleType simpleBaseType(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        if (base.isSimpleType()) {
            return (SimpleType) base;
        }
        if (base instanceof ComplexType && ((ComplexType) base).isSimpleContent()) {
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent) base).fixup(compiler);
            }
            try {
                SimpleType content = ((ComplexType) base).getSimpleContentType();
                if (content instanceof SimpleTypeDefinition) {
                    SimpleTypeDefinition def = (SimpleTypeDefinition) content;
                    content = def.fixup(compiler) ? def.getWorkingType() : null;
                }
                return content;
            } catch (MissingComponentException e) {
                return null;
            }
        }
        return null;
    }

    private boolean invalid() {
        setFixupStatus(SchemaValidationStatus.INVALID);
        return false;
    }

    /**
     * Validate the type: this is done by validating the working type, after the definition of its
     * base type. Each facet is then checked as a restriction of the base type (which converts the
     * values of range and enumeration facets to the base type), and the enumeration and pattern
     * facets are merged.
     *
     * @param compiler the schema compiler
     * @return true if the type is valid
     * @throws SchemaException if an error is found that prevents further processing
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!isValidationNeeded()) {
            return getValidationStatus() != SchemaValidationStatus.INVALID;
        }
        if (workingType == null && !fixup(compiler)) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        if (workingType == null) {
            return false;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);
        SchemaType base = workingType.getBaseType();
        if (base instanceof UserSimpleType) {
            // the definition of a user-defined base type is validated first, so that its facets are ready
            SchemaType baseDefinition = compiler.getPreparedSchema().getSchemaType(base.getStructuredQName());
            if (baseDefinition instanceof SimpleTypeDefinition) {
                ((SimpleTypeDefinition) baseDefinition).validate(compiler);
            }
        }
        boolean result = workingType.validate(compiler);
        if (result) {
            try {
                for (Facet facet : workingType.getLocalFacetList()) {
                    facet.checkFacetRestriction(workingType, (SimpleType) base, compiler);
                }
                workingType.mergeEnumerationFacets(compiler);
            } catch (SchemaException | ValidationException | MissingComponentException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }
}

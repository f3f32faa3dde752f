package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.IAttributeDecl;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A local or global attribute declaration
 */

public final class AttributeDecl extends SchemaStructure implements ComponentWithValueConstraint,
        UserSchemaComponent, SerializableSchemaComponent, IAttributeDecl {

    private UserComplexType containingComplexType = null; // null if this is a global declaration or an
    // anonymous declaration within an attribute group definition
    private AttributeGroupDecl containingAttributeGroup = null;
    // null if this is a global declaration or an attribute group entry
    private ValueConstraint valueConstraint;


    private final boolean global;
    private StructuredQName attributeName;
    private int fingerprint;

    private TypeReference simpleTypeRef = null;  // content type reference
    /*@Nullable*/ private NamespaceResolver namespaceResolver;

    private boolean inheritable;


    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    public boolean isGlobal() {
        return global;
    }

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /*@Nullable*/
    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    public void setContainingAttributeGroup(AttributeGroupDecl type) {
        containingAttributeGroup = type;
    }

    /*@Nullable*/
    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    /*@NotNull*/
    public String getName() {
        return attributeName.getLocalPart();
    }

    /*@NotNull*/
    public NamespaceUri getTargetNamespace() {
        return attributeName.getNamespaceUri();
    }

    /**
     * Get the display name of the attribute: that is, the lexical QName as it appears in the XSD source,
     * provided this is available
     *
     * @return the lexical QName if known, or a QName constructed from the Clark representation
     * otherwise
     */
    /*@NotNull*/
    public String getDisplayName() {
        return attributeName.getDisplayName();
    }

    /**
     * Set the name of the attribute
     *
     * @param attributeName  the name of the attribute as a QName
     * @param fingerprint the fingerprint of the name
     */

    public void setAttributeName(/*@NotNull*/ StructuredQName attributeName, int fingerprint) {
        this.attributeName = attributeName;
        this.fingerprint = fingerprint;
    }

    /**
     * Set the name of the attribute
     *
     * @param attributeName the name of the attribute
     */

    public void setAttributeName(/*@NotNull*/ StructuredQName attributeName) {
        this.attributeName = attributeName;
        // Needs the configuration already set, as the constructor does, to allocate the
        // fingerprint from its name pool.
        this.fingerprint =
                getConfiguration().getNamePool().allocateFingerprint(attributeName.getNamespaceUri(), attributeName.getLocalPart());
    }

    @Override
    /*@NotNull*/
    public StructuredQName getComponentName() {
        return attributeName;
    }

    /**
     * Get the namespace resolver (the set of in-scope namespaces as they appear in the XSD
     * source document)
     *
     * @return a NamespaceResolver providing access to all the namespace attributes on this
     * element in the source, and their in-scope values
     */
    /*@Nullable*/
    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Set the reference to the attribute's type definition
     *
     * @param ref a reference to the type definition
     */
    public void setTypeReference(TypeReference ref) {
        simpleTypeRef = ref;
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the declared simple type of the attribute
     *
     * @return the SimpleType object representing the type
     * @throws MissingComponentException if the target type is missing
     */

    public SimpleType getSimpleType() throws MissingComponentException {
        // Requires a type reference; a complex-type target fails the cast. validate rejects
        // complex types.
        return (SimpleType) simpleTypeRef.getTarget();
    }

    @Override
    public SimpleType getType() throws MissingComponentException {
        return getSimpleType();
    }

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Register the simple type of the attribute
     *
     * @param simpleType the SimpleType object representing the type
     */

    public void setSimpleType(SimpleType simpleType) {
        // Reuses an existing reference so that holders of it see the new target; otherwise one is
        // created keyed by the type's fingerprint.
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Register a constraint on the value of the element or attribute
     *
     * @param vc the value constraint
     */

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Set the namespace resolver
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(/*@Nullable*/ NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Determine whether the attribute is inheritable (a schema 1.1 feature)
     *
     * @param inherit true if the attribute is declared to be inheritable, false if not
     */

    public void setInheritable(boolean inherit) {
        inheritable = inherit;
    }

    /**
     * Ask if the attribute is inheritable
     * @return true if the attribute is declared to be inheritable, false if not
     */

    public boolean isInheritable() {
        return inheritable;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        // VALIDATING is set before the type is followed, so a reference cycle reaching this
        // declaration again does not re-enter this block.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            SchemaType decl = (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler, false);
            // A user-defined type is fixed up first; if that fails, the type is treated as
            // unresolved and this declaration becomes INVALID.
            if (decl instanceof UserSchemaComponent && decl.getValidationStatus() != SchemaValidationStatus.INVALID) {
                boolean fixed = ((UserSchemaComponent) decl).fixup(compiler);
                if (!fixed) {
                    decl = null;
                }
            }
            if (decl == null || decl.getValidationStatus() == SchemaValidationStatus.INVALID) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }

        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A failed fixup makes the declaration invalid without any further checks.
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        boolean result = true;

        SchemaType type = (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler, false);

        // A null reference result returns true here with no further checks.
        if (type == null) {
            return true;
        }

        if (type.isComplexType()) {
            String err = "The complex type " + type.getDescription() + " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        }

        SimpleType simpleType = (SimpleType) type;

        // The reference is retargeted to the working type, so later calls to getSimpleType and
        // getType return it instead of the definition.
        if (simpleType instanceof SimpleTypeDefinition) {
            // will always be the case for local types
            simpleType = ((SimpleTypeDefinition) simpleType).getWorkingType();
            simpleTypeRef.setTarget(simpleType);
        }

        SimpleType stype = simpleType;
        if (stype == null) {
            String err = "The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) + " has not been specified";
            compiler.error(err, this);
            result = false;
            return false;
        }

        if (stype instanceof UserSimpleType) {
            result = ((UserSimpleType) stype).validate(compiler);
        }

        if (getFingerprint() == StandardNames.XML_ID
                && stype.getFingerprint() != StandardNames.XS_ID) {
            // special rule
            compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
            return false;
        }

        // Only under XSD 1.0 is a default or fixed value on an ID attribute an error. The test
        // uses the built-in base type, so types derived from xs:ID are caught too.
        if (result && compiler.getLanguageVersion() == Configuration.XSD10 && getValueConstraint() != null &&
                stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
            // cvc-att-decl-props.2
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }

        if (valueConstraint != null) {
            // The constraint's lexical value is converted to the attribute type using the source
            // namespaces, so namespace-sensitive values can be resolved. A conversion failure
            // makes validation fail.
            result = valueConstraint.makeTypedValue(compiler, stype, getNamespaceResolver(), this) && result;
        }

        return result;
    }

    /**
     * Test whether this AttributeDecl is apparently equal to another AttributeDecl
     *
     * @param other the other AttributeDecl
     * @return true if the two declarations are consistent with the rules of the constraint
     * UPA for a schema to be valid
     */

    public boolean apparentlyEquals(Object other) {
        if (other instanceof AttributeDecl) {
            if (this == other) {
                return true;
            }
            AttributeDecl decl = (AttributeDecl) other;
            // A null fixed value on this side matches any other declaration, so the test is not
            // symmetric: a.apparentlyEquals(b) can hold while b.apparentlyEquals(a) does not.
            return getFingerprint() == decl.getFingerprint() &&
                    PreparedSchema.apparentlyEqual(getType(), decl.getType()) &&
                    (getFixedValueLexicalForm() == null || getFixedValueLexicalForm().equals(decl.getFixedValueLexicalForm()));
        }
        return false;
    }

    /**
     * Test whether this AttributeDecl refers to the same declaration as another AttributeDecl
     *
     * @param other the other attribute declaration
     * @return true if this is the same declaration as supplied
     */

    public boolean isSameDeclaration(/*@NotNull*/ AttributeDecl other) {
        // Declarations with the same name in the XML, XSD or XSI namespaces count as the same
        // wherever they appear; any other name must also come from the same location.
        return this == other ||
                (getFingerprint() == (other.getFingerprint()) &&
                        (hasSameLocation(other) ||
                                getTargetNamespace().equals(NamespaceUri.XML) ||
                                getTargetNamespace().equals(NamespaceUri.SCHEMA) ||
                                getTargetNamespace().equals(NamespaceUri.SCHEMA_INSTANCE)));
    }

    /**
     * Serialize this element as XML, as part of a schema document
     *
     * @param serializer the destination to which the tracing information is written
     */

    @Override
    public void serialize(/*@NotNull*/ SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", (isGlobal() ? "true" : "false"));
        serializer.emitAttribute("inheritable", (isInheritable() ? "true" : "false"));
        // Only a local declaration held directly by a complex type records its container; group
        // members and global declarations omit it.
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm().toString());
        }
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        serializer.endElement();
    }

    /*@NotNull*/ private static final StringValue SV_ATTRIBUTE_DECLARATION =
            new StringValue(Latin1.of("Attribute Declaration"));

    /*@NotNull*/ private static final StringValue SV_SCOPE = new StringValue(Latin1.of("Scope"));

    /*@NotNull*/ private static final StringValue SV_GLOBAL = new StringValue(Latin1.of("global"));
    /*@NotNull*/ private static final StringValue SV_LOCAL = new StringValue(Latin1.of("local"));

    @Override
    public FunctionItem getComponentAsFunction() {
        AttributeDecl thisAttributeDecl = this;
        return accessorFunction(
                arg -> {
                    String key = arg.head().getStringValue();
                    return switch (key) {
                        case "class" -> SV_ATTRIBUTE_DECLARATION;
                        case "name" -> new StringValue(getName(), BuiltInAtomicType.NCNAME);
                        case "inheritable" -> BooleanValue.get(isInheritable());
                        case "target namespace" -> new AnyURIValue(getTargetNamespace().toUnicodeString());
                        // The constraint accessor is built from this declaration, so it reflects
                        // the current value constraint when called.
                        case "value constraint" -> getValueConstraintAsFunction(this);
                        case "type definition" -> getType().getComponentAsFunction();
                        case "implementation" -> new ObjectValue<>(thisAttributeDecl);
                        case "scope" -> accessorFunction(
                                scopeArg -> {
                                    String scopeKey = scopeArg.head().getStringValue();
                                    return switch (scopeKey) {
                                        case "class" -> SV_SCOPE;
                                        case "variety" -> isGlobal() ? SV_GLOBAL : SV_LOCAL;
                                        // Parent is empty for global declarations. For local ones
                                        // the containing complex type takes precedence over the
                                        // attribute group; with neither set it is also empty.
                                        case "parent" -> {
                                            if (isGlobal()) {
                                                yield EmptySequence.INSTANCE;
                                            }
                                            if (getContainingComplexType() != null) {
                                                yield getContainingComplexType().getComponentAsFunction();
                                            }
                                            if (getContainingAttributeGroup() != null) {
                                                yield getContainingAttributeGroup().getComponentAsFunction();
                                            }
                                            yield EmptySequence.INSTANCE;
                                        }
                                        default -> EmptySequence.INSTANCE;
                                    };
                                });
                        default -> EmptySequence.INSTANCE;
                    };
                });
    }

    @Override
    public String toString() {
        return "AttributeDeclaration " + getName();
    }
}

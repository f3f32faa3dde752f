package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.NonDeterminizedState;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.OpenContentVariety;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A user-defined complex type: its content model (a particle, or a simple content type), its
 * attribute uses and attribute wildcard, its open content, and its assertions. The compiled form
 * used for validation, with the finite state machine for the content model, is held in a
 * {@link CompiledComplexType}, to which the queries about permitted children are delegated.
 */

public class UserComplexType extends UserDefinedType implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    private ComplexVariety variety = ComplexVariety.ELEMENT_ONLY;
    private boolean isAbstract;
    private TypeReference simpleContentTypeReference;
    private Particle particle;
    private Particle extendedParticle;
    private final AttributeGroupDecl attributeGroup;
    private AttributeGroupDecl combinedAttributeGroup;
    private Wildcard openContentWildcard;
    private String openContentMode = "none";
    private boolean openContentAppliesToEmpty;
    private final List<Assertion> assertions = new ArrayList<>();

    /**
     * Create a complex type
     *
     * @param config  the configuration
     * @param locator the location of the definition in the schema document, or null
     */

    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        attributeGroup = new AttributeGroupDecl(config);
    }

    /**
     * Create a named complex type
     *
     * @param config  the configuration
     * @param name    the name of the type
     * @param locator the location of the definition in the schema document, or null
     */

    public UserComplexType(EnterpriseConfiguration config, StructuredQName name, SourceLocator locator) {
        this(config, locator);
        setTypeName(name, config.getNamePool().allocateFingerprint(name.getNamespaceUri(), name.getLocalPart()));
    }

    @Override
    public boolean isSimpleType() {
        return false;
    }

    @Override
    public boolean isComplexType() {
        return true;
    }

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
     * Set the variety of the content: empty, simple, mixed, or element-only
     *
     * @param variety the content variety
     */

    public void setVariety(ComplexVariety variety) {
        this.variety = variety;
    }

    /**
     * Get the variety of the content
     *
     * @return empty, simple, mixed, or element-only
     */

    public ComplexVariety getVariety() {
        return variety;
    }

    @Override
    public boolean isSimpleContent() {
        return variety == ComplexVariety.SIMPLE;
    }

    @Override
    public boolean isMixedContent() {
        return variety == ComplexVariety.MIXED;
    }

    public boolean isEmptyContent() {
        return variety == ComplexVariety.EMPTY;
    }

    /**
     * Ask whether the content model is an xs:all group
     *
     * @return true if the content model consists of an xs:all group
     */

    public boolean isAllContent() {
        return getAllCompositor() != null;
    }

    /**
     * Get the particle holding the xs:all group of the content model, if it has one
     *
     * @return the particle whose group is an xs:all group, or null if the content model is not an
     * xs:all group
     */

    public ModelGroupParticle getAllCompositor() {
        Particle p = getParticle();
        try {
            while (p instanceof ModelGroupParticle) {
                ModelGroup group = ((ModelGroupParticle) p).getGroup();
                if (group instanceof AllModelGroup) {
                    return (ModelGroupParticle) p;
                }
                if (!(group instanceof ModelGroupDefinition) || group.getParticles().size() != 1) {
                    return null;
                }
                p = group.getParticles().get(0);
            }
        } catch (MissingComponentException e) {
            // an unresolved group cannot be an xs:all group
        }
        return null;
    }

    @Override
    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Ask whether the content of an element of this type may be empty
     *
     * @return true if empty content is valid
     */

    @Override
    public boolean isEmptiable() throws SchemaException {
        if (isEmptyContent()) {
            return true;
        } else if (isSimpleContent()) {
            return false;
        } else {
            Particle p = getParticle();
            return p == null || p.isEmptiable();
        }
    }

    /**
     * Set the reference to the simple type of the content, for a type with simple content
     *
     * @param reference the simple content type reference
     */

    public void setSimpleContentTypeReference(TypeReference reference) {
        simpleContentTypeReference = reference;
    }

    /**
     * Get the simple type of the content, for a type with simple content. Unless it was set explicitly,
     * it is that of the base type.
     *
     * @return the simple content type, or null if the content is not simple
     */

    @Override
    public SimpleType getSimpleContentType() {
        if (!isSimpleContent()) {
            return null;
        }
        if (simpleContentTypeReference != null && simpleContentTypeReference.getTarget() instanceof SimpleType) {
            return (SimpleType) simpleContentTypeReference.getTarget();
        }
        SchemaType base = getBaseType();
        if (base instanceof SimpleType) {
            return (SimpleType) base;
        } else if (base instanceof ComplexType && base != this) {
            return ((ComplexType) base).getSimpleContentType();
        }
        return null;
    }

    /**
     * Set the particle of the content model, as declared in the definition of this type
     *
     * @param particle the particle, or null if the type declares no element content
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
        extendedParticle = null;
    }

    /**
     * Get the particle of the content model. Once the type has been compiled, this is the effective
     * content model, which for a type derived by extension includes the content of the base type.
     *
     * @return the particle, or null if there is no element content
     */

    public Particle getParticle() {
        return extendedParticle != null ? extendedParticle : particle;
    }

    /**
     * Make the effective content model of the type. For a type derived by extension from a complex
     * type with element content, this is a sequence of the content of the base type followed by the
     * content declared here (or, where both are xs:all groups, a single xs:all group).
     *
     * @param compiler the schema compiler
     * @return the effective particle, or null if the type has no element content
     * @throws SchemaException if the content of the base type cannot be obtained
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException {
        if (extendedParticle != null) {
            return extendedParticle;
        }
        SchemaType base = getBaseType();
        Particle baseParticle = null;
        if (getDerivationMethod() == DERIVATION_EXTENSION && base instanceof UserComplexType && base != this
                && !isSimpleContent()) {
            baseParticle = ((UserComplexType) base).makeExtendedParticle(compiler);
        }
        if (baseParticle == null) {
            extendedParticle = particle;
        } else if (particle == null || isEmptyGroup(particle)) {
            extendedParticle = baseParticle;
        } else {
            ModelGroup group;
            ModelGroupParticle baseAll = ((UserComplexType) base).getAllCompositor();
            ModelGroupParticle thisAll = getAllCompositor();
            if (baseAll != null && thisAll != null) {
                group = new AllModelGroup();
                for (Particle p : baseAll.getGroup().getParticles()) {
                    group.addParticle(p);
                }
                for (Particle p : thisAll.getGroup().getParticles()) {
                    group.addParticle(p);
                }
            } else {
                group = new SequenceModelGroup();
                group.addParticle(baseParticle);
                group.addParticle(particle);
            }
            group.setConfiguration(getConfiguration());
            ModelGroupParticle extended = new ModelGroupParticle(getConfiguration(), this);
            extended.setTarget(group);
            if (group instanceof AllModelGroup && compiler != null) {
                group.elaborate(compiler);
            }
            extendedParticle = extended;
        }
        return extendedParticle;
    }

    private static boolean isEmptyGroup(Particle p) throws MissingComponentException {
        return p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getGroup().isEmpty()
                && !(((ModelGroupParticle) p).getGroup() instanceof ChoiceModelGroup);
    }

    /**
     * Add an attribute use declared in this type
     *
     * @param use the attribute use
     */

    public void addAttributeUse(AttributeUse use) {
        attributeGroup.addAttributeUse(use);
    }

    /**
     * Add a reference to an attribute group whose attribute uses this type includes
     *
     * @param reference the reference to the attribute group
     */

    public void addAttributeGroupReference(AttributeGroupReference reference) {
        attributeGroup.addAttributeGroupReference(reference);
    }

    /**
     * Set the attribute wildcard declared in this type
     *
     * @param wildcard the attribute wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributeGroup.setAnyAttribute(wildcard);
    }

    /**
     * Get the attributes declared in this type itself, excluding those inherited from the base type
     *
     * @return the attribute group holding the local attribute uses and wildcard
     */

    public AttributeGroupDecl getAttributeGroup() {
        return attributeGroup;
    }

    /**
     * Start a complete set of attribute uses, which is then supplied by
     * {@link #addNonInheritedAttributeUse} and {@link #setNonInheritedAnyAttribute} rather than
     * being combined with those of the base type. This is used when a compiled schema is loaded.
     */

    public void setEmptyCombinedAttributeGroup() {
        combinedAttributeGroup = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * Add an attribute use to the complete set of attribute uses of the type
     *
     * @param use the attribute use
     */

    public void addNonInheritedAttributeUse(AttributeUse use) {
        if (combinedAttributeGroup == null) {
            setEmptyCombinedAttributeGroup();
        }
        attributeGroup.addAttributeUse(use);
        combinedAttributeGroup.addAttributeUse(use);
    }

    /**
     * Set the attribute wildcard of the complete set of attributes of the type
     *
     * @param wildcard the attribute wildcard
     */

    public void setNonInheritedAnyAttribute(AttributeWildcard wildcard) {
        if (combinedAttributeGroup == null) {
            setEmptyCombinedAttributeGroup();
        }
        attributeGroup.setAnyAttribute(wildcard);
        combinedAttributeGroup.setAnyAttribute(wildcard);
    }

    /**
     * Combine the attribute uses and wildcard of this type with those of its base type. A type
     * derived by extension has the attributes of its base type as well as its own; a type derived by
     * restriction has its own, and those of its base type that it does not redefine or prohibit, but
     * only its own wildcard.
     */

    public void makeCombinedAttributeGroup() {
        if (combinedAttributeGroup != null) {
            return;
        }
        AttributeGroupDecl combined = new AttributeGroupDecl(getConfiguration());
        List<AttributeUse> localUses = attributeGroup.getAttributeUses();
        for (AttributeUse use : localUses) {
            if (!use.isProhibited()) {
                combined.addAttributeUse(use);
            }
        }
        AttributeWildcard wildcard = attributeGroup.getAttributeWildcard();
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType && base != this) {
            AttributeGroupDecl baseGroup = ((UserComplexType) base).getCombinedAttributeGroup();
            for (AttributeUse baseUse : baseGroup.getAttributeUses()) {
                if (attributeGroup.getAttributeUse(baseUse.getTargetComponentName()) == null) {
                    combined.addAttributeUse(baseUse);
                }
            }
            AttributeWildcard baseWildcard = baseGroup.getAttributeWildcard();
            if (getDerivationMethod() == DERIVATION_EXTENSION && baseWildcard != null) {
                if (wildcard == null) {
                    wildcard = baseWildcard;
                } else {
                    Wildcard union = Wildcard.makeUnion(wildcard.getWildcard(), baseWildcard.getWildcard(), getConfiguration().getNamePool());
                    union.setProcessContents(wildcard.getWildcard().getProcessContents());
                    AttributeWildcard unionWildcard = new AttributeWildcard(getConfiguration());
                    unionWildcard.setWildcard(union);
                    wildcard = unionWildcard;
                }
            }
        }
        combined.setAnyAttribute(wildcard);
        combinedAttributeGroup = combined;
    }

    /**
     * Get all the attributes of the type, including those inherited from the base type
     *
     * @return the attribute group holding the attribute uses and wildcard of the type
     */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        makeCombinedAttributeGroup();
        return combinedAttributeGroup;
    }

    /**
     * Set the open content of the type
     *
     * @param wildcard       the wildcard that elements allowed by the open content must match
     * @param mode           "interleave", "suffix", or "none"
     * @param appliesToEmpty true if the open content applies also when the content model is empty
     */

    public void setOpenContentWildcard(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = "none".equals(mode) ? null : wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Get the wildcard of the open content
     *
     * @return the wildcard, or null if the type has no open content
     */

    public Wildcard getOpenContentWildcard() {
        if (openContentWildcard != null && !openContentAppliesToEmpty && getParticle() == null) {
            return null;
        }
        return openContentWildcard;
    }

    /**
     * Get the mode of the open content
     *
     * @return INTERLEAVE, SUFFIX, or NONE
     */

    public OpenContentVariety getOpenContentMode() {
        if (getOpenContentWildcard() == null) {
            return OpenContentVariety.NONE;
        }
        return "interleave".equals(openContentMode) ? OpenContentVariety.INTERLEAVE : OpenContentVariety.SUFFIX;
    }

    /**
     * Add an assertion to the type
     *
     * @param assertion the assertion
     */

    public void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }

    /**
     * Get the assertions of the type, including those of its base types
     *
     * @return the assertions that an element of this type must satisfy
     */

    public List<Assertion> getAssertions() {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType && base != this && !((UserComplexType) base).getAssertions().isEmpty()) {
            List<Assertion> all = new ArrayList<>(((UserComplexType) base).getAssertions());
            all.addAll(assertions);
            return all;
        }
        return assertions;
    }

    /**
     * Get the compiled form of the type in a given schema. If the type has not been compiled there,
     * a compiled form is made for the purpose of the query without being registered.
     */

    private CompiledComplexType getCompiledType(Schema schema) {
        PreparedSchema ps = (PreparedSchema) schema;
        CompiledComplexType compiled = ps.getCompiledComplexType(this);
        return compiled != null ? compiled : new CompiledComplexType(ps, this);
    }

    /**
     * Get the type of a child element allowed by the content model
     *
     * @param elementName        the fingerprint of the name of the child element
     * @param schema             the schema used to resolve substitution groups and wildcards
     * @param considerExtensions true if the types derived by extension from this one are to be
     *                           considered, as an instance may use xsi:type to select one
     * @return the type of the child element, xs:anyType if several types are possible, or null if
     * the element is not allowed
     * @throws MissingComponentException if a component of the content model is missing
     */

    public SchemaType getElementParticleType(int elementName, PreparedSchema schema, boolean considerExtensions)
            throws MissingComponentException {
        return getCompiledType(schema).getElementParticleType(elementName, schema, considerExtensions);
    }

    /**
     * Get the cardinality of a child element allowed by the content model
     *
     * @param elementName        the fingerprint of the name of the child element
     * @param schema             the schema used to resolve substitution groups and wildcards
     * @param considerExtensions true if the types derived by extension from this one are to be
     *                           considered
     * @return the cardinality, as a combination of StaticProperty bits
     * @throws MissingComponentException if a component of the content model is missing
     */

    public int getElementParticleCardinality(int elementName, PreparedSchema schema, boolean considerExtensions)
            throws MissingComponentException {
        return getCompiledType(schema).getElementParticleCardinality(elementName, schema, considerExtensions);
    }

    /**
     * Get the type of an attribute allowed by the type
     *
     * @param attributeName the name of the attribute
     * @param schema        the schema used to resolve wildcard matches
     * @return the type of the attribute, or null if it is not allowed
     * @throws SchemaException if a component is missing
     */

    public SimpleType getAttributeUseType(StructuredQName attributeName, PreparedSchema schema) throws SchemaException {
        return getCompiledType(schema).getAttributeUseType(attributeName, schema);
    }

    /**
     * Get the cardinality of an attribute allowed by the type
     *
     * @param attributeName the name of the attribute
     * @param schema        the schema used to resolve wildcard matches
     * @return the cardinality, as a combination of StaticProperty bits
     * @throws SchemaException if a component is missing
     */

    public int getAttributeUseCardinality(StructuredQName attributeName, PreparedSchema schema) throws SchemaException {
        return getCompiledType(schema).getAttributeUseCardinality(attributeName, schema);
    }

    /**
     * Ask whether the type, or a type derived from it by extension, allows attributes
     *
     * @param schema the schema holding the extensions
     * @return true if attributes are allowed
     * @throws MissingComponentException if a component is missing
     */

    public boolean allowsAttributes(PreparedSchema schema) throws MissingComponentException {
        return getCompiledType(schema).allowsAttributes();
    }

    /**
     * Ask whether the content model, or that of a type derived from it by extension, contains an
     * element wildcard
     *
     * @param schema the schema holding the extensions
     * @return true if there is an element wildcard
     * @throws MissingComponentException if a component is missing
     */

    public boolean containsElementWildcard(PreparedSchema schema) throws MissingComponentException {
        return getCompiledType(schema).containsElementWildcard();
    }

    /**
     * Add the fingerprints of the child elements allowed by the content model (and by those of types
     * derived from it by extension) to a set; -1 stands for any element allowed by a wildcard
     *
     * @param schema          the schema
     * @param children        the set to which the fingerprints are added
     * @param ignoreWildcards true if wildcards are to be ignored
     * @throws SchemaException if a component is missing
     */

    public void gatherAllPermittedChildren(Schema schema, IntHashSet children, boolean ignoreWildcards)
            throws SchemaException {
        getCompiledType(schema).gatherAllPermittedChildren((PreparedSchema) schema, children, ignoreWildcards);
    }

    @Override
    public void gatherAllPermittedDescendants(Schema schema, IntHashSet descendants) throws SchemaException {
        getCompiledType(schema).gatherAllPermittedDescendants((PreparedSchema) schema, descendants);
    }

    @Override
    public int getDescendantElementCardinality(Schema schema, int elementFingerprint) throws SchemaException {
        return getCompiledType(schema).getDescendantElementCardinality((PreparedSchema) schema, elementFingerprint);
    }

    /**
     * Get the type of a descendant element allowed by the content model
     *
     * @param schema             the schema
     * @param elementFingerprint the fingerprint of the name of the descendant element
     * @return the type, xs:anyType if several types are possible, or null if the element is not allowed
     * @throws SchemaException if a component is missing
     */

    public SchemaType getDescendantElementType(Schema schema, int elementFingerprint) throws SchemaException {
        return getCompiledType(schema).getDescendantElementType((PreparedSchema) schema, elementFingerprint);
    }

    /**
     * Check statically that an expression constructing the content of an element can produce
     * content valid against this type
     *
     * @param expression the expression
     * @param kind       the kind of node being constructed
     * @param schema     the schema
     * @throws XPathException if the content can never be valid
     */

    public void analyzeContentExpression(Expression expression, int kind, Schema schema) throws XPathException {
        getCompiledType(schema).analyzeContentExpression(expression, kind, schema);
    }

    /**
     * Get the typed value of an element of this type
     *
     * @param node the element
     * @return the typed value
     * @throws XPathException if the type has element-only content, whose typed value is undefined
     */

    @Override
    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        if (node.isNilled() || isEmptyContent()) {
            return AtomicArray.EMPTY_ATOMIC_ARRAY;
        } else if (isSimpleContent()) {
            return getSimpleContentType().atomize(node);
        } else if (isMixedContent()) {
            return new UntypedAtomicValue(node.getUnicodeStringValue().toString());
        } else {
            throw new XPathException("The typed value of an element with element-only content (type " +
                    getDescription() + ") is undefined", "FOTY0012");
        }
    }

    /**
     * Check that this type is validly derived from a given type
     *
     * @param base  the supposed base type
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not valid
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        checkTypeDerivation(this, base, block);
    }

    /**
     * Check that a complex type is validly derived from a given type, following the chain of base
     * types. Each step of the chain must use a derivation method that is not blocked, either by the
     * given block set or by the block property of the types on the way.
     *
     * @param derived the derived type
     * @param base    the supposed base type
     * @param block   the derivations that are blocked
     * @throws SchemaException if the derivation is not valid
     */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        if (derived == base || derived.isSameType(base)) {
            return;
        }
        int prohibited = block;
        SchemaType t = derived;
        for (int depth = 0; depth < 1000; depth++) {
            if ((t.getDerivationMethod() & prohibited) != 0) {
                throw new SchemaException("Type " + derived.getDescription() + " is derived from type " +
                        base.getDescription() + " by " + derivationName(t.getDerivationMethod()) +
                        ", which is blocked");
            }
            SchemaType next = t.getBaseType();
            if (next == null || next == t) {
                break;
            }
            prohibited |= next.getBlock();
            if (next == base || next.isSameType(base)) {
                return;
            }
            if (next instanceof SimpleType && !(next instanceof UserSimpleType) && base instanceof SimpleType) {
                String reason = UserSimpleType.isTypeDerivationOK((SimpleType) next, base, prohibited);
                if (reason == null) {
                    return;
                }
                break;
            }
            t = next;
        }
        if (base == AnyType.INSTANCE) {
            return;
        }
        throw new SchemaException("Type " + derived.getDescription() + " is not validly derived from type " +
                base.getDescription());
    }

    private static String derivationName(int method) {
        return method == DERIVATION_EXTENSION ? "extension" : "restriction";
    }

    /**
     * Check that an element declaration in the content model of a type derived by restriction is a
     * valid restriction of the corresponding declaration in the base type (apart from the types,
     * which are checked separately)
     *
     * @param base     the declaration in the base type
     * @param derived  the declaration in the derived type
     * @param compiler the schema compiler
     * @return null if the derived declaration is valid; otherwise the reason why not
     */

    public static String elementParticleMatches(ElementDecl base, ElementDecl derived, SchemaCompiler compiler) {
        if (base == derived) {
            return null;
        }
        String name = Err.wrap(derived.getDisplayName(), Err.ELEMENT);
        if (derived.isNillable() && !base.isNillable()) {
            return "Element " + name + " is nillable in the derived type but not in the base type";
        }
        AtomicSequence baseFixed = base.getFixedValue();
        if (baseFixed != null) {
            AtomicSequence derivedFixed = derived.getFixedValue();
            if (derivedFixed == null || !base.getFixedValueConstraint().matches(derivedFixed)) {
                return "Element " + name + " has a fixed value in the base type, which the derived type does not keep";
            }
        }
        if ((base.getBlock() & ~derived.getBlock()) != 0) {
            return "Element " + name + " blocks fewer substitutions in the derived type than in the base type";
        }
        return null;
    }

    /**
     * Test whether the content model of this type is a valid restriction of that of another type
     *
     * @param base     the other type
     * @param compiler the schema compiler
     * @return null if this content model is subsumed by that of the other type; otherwise the reason
     * why not
     * @throws SchemaException if the content models cannot be compiled
     */

    public String isSubsumedBy(UserComplexType base, SchemaCompiler compiler) throws SchemaException {
        if (base.isAllContent()) {
            return AllModelGroup.allSubsumes(base, this, compiler);
        }
        return FiniteStateMachine.subsumesMachine(base.makeMachine(compiler), makeMachine(compiler), compiler);
    }

    /**
     * Build a deterministic machine for the content model of this type, for comparison with another
     */

    private FiniteStateMachine makeMachine(SchemaCompiler compiler) throws SchemaException {
        FiniteStateMachine machine = new FiniteStateMachine(this, false);
        Particle p = makeExtendedParticle(compiler);
        if (p == null || isSimpleContent() || isEmptyContent()) {
            machine.getInitialState().setFinalState(true);
            return machine;
        }
        NonDeterminizedState finalState = new NonDeterminizedState(machine);
        finalState.setFinalState(true);
        machine.setInitialState(FiniteStateMachine.compileParticle(compiler, p, finalState, this, machine));
        return FiniteStateMachine.determinize(compiler, machine);
    }

    /**
     * Test whether this type has apparently the same definition as another, as when the same schema
     * document has been compiled twice
     *
     * @param other the other type
     * @return true if the definitions appear to be the same
     */

    public boolean apparentlyEquals(SchemaType other) {
        if (other instanceof UserComplexType) {
            UserComplexType uct = (UserComplexType) other;
            return (isAnonymousType() ? uct.isAnonymousType() : getFingerprint() == uct.getFingerprint()) &&
                    variety == uct.variety &&
                    getDerivationMethod() == uct.getDerivationMethod() &&
                    PreparedSchema.apparentlyEqual(getBaseType(), uct.getBaseType());
        } else {
            return false;
        }
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != SchemaValidationStatus.UNVALIDATED) {
            return getFixupStatus() != SchemaValidationStatus.INVALID;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATING);
        boolean result = true;
        if (getBaseTypeReference() != null) {
            SchemaComponent base = PreparedSchema.validateReference(getBaseTypeReference(), compiler, false);
            if (base == null) {
                result = false;
            } else if (base instanceof UserSchemaComponent) {
                result &= ((UserSchemaComponent) base).fixup(compiler);
            }
        }
        if (simpleContentTypeReference != null) {
            SchemaComponent simple = PreparedSchema.validateReference(simpleContentTypeReference, compiler, false);
            if (simple == null) {
                result = false;
            } else if (simple instanceof UserSchemaComponent) {
                result &= ((UserSchemaComponent) simple).fixup(compiler);
            }
        }
        if (particle != null) {
            result &= particle.fixup(compiler);
        }
        result &= attributeGroup.fixup(compiler);
        setFixupStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case VALIDATING:
                // Met again through its own content, the type is recursive, which is allowed; only a
                // chain of base types that leads back to it is circular
                SchemaType t = getBaseType();
                while (t instanceof UserComplexType && t != this
                        && ((UserComplexType) t).getValidationStatus() == SchemaValidationStatus.VALIDATING) {
                    t = t.getBaseType();
                }
                if (t != this) {
                    return true;
                }
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            default:
                break;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);
        boolean result = true;
        if (getBaseTypeReference() == null) {
            TypeReference anyType = new TypeReference(AnyType.INSTANCE, getConfiguration(), this);
            setBaseTypeReference(anyType);
            setDerivationMethod(DERIVATION_RESTRICTION);
        }
        SchemaType base = (SchemaType) PreparedSchema.validateReference(getBaseTypeReference(), compiler, false);
        if (base == null) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        if (base instanceof UserSchemaComponent) {
            result = ((UserSchemaComponent) base).validate(compiler);
            if (getValidationStatus() == SchemaValidationStatus.INVALID) {
                return false;
            }
        }
        if (!base.allowsDerivation(getDerivationMethod())) {
            compiler.error("Type " + getDescription() + " cannot be derived by " + derivationName(getDerivationMethod()) +
                    " from " + base.getDescription() + ", whose final property prohibits this", this);
            result = false;
        }
        if (base.isSimpleType() && !isSimpleContent()) {
            compiler.error("The complex type " + getDescription() + " has a simple base type, so it must have simple content", this);
            result = false;
        }
        if (isSimpleContent()) {
            if (simpleContentTypeReference != null) {
                SchemaComponent simple = PreparedSchema.validateReference(simpleContentTypeReference, compiler, false);
                if (simple instanceof UserSimpleType) {
                    result &= ((UserSimpleType) simple).validate(compiler);
                }
            }
            if (getSimpleContentType() == null) {
                compiler.error("The complex type " + getDescription() + " has simple content, but its simple type is not known", this);
                result = false;
            }
        }
        if (particle != null) {
            result &= particle.validate(compiler);
            if (result) {
                particle.markVulnerableSubParticles();
            }
        }
        result &= attributeGroup.validate(compiler);
        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            if (base instanceof UserComplexType && ((UserComplexType) base).isSimpleContent() && !isSimpleContent()) {
                compiler.error("The complex type " + getDescription() + " cannot extend a type with simple content by adding element content", this);
                result = false;
            }
            // With no element content of its own, the type takes the content type of its base type
            if (base instanceof UserComplexType && variety == ComplexVariety.ELEMENT_ONLY
                    && (particle == null || isEmptyGroup(particle))) {
                variety = ((UserComplexType) base).variety;
            }
            if (base instanceof UserDefinedType) {
                compiler.getPreparedSchema().registerExtensionOfUserDefinedType((UserDefinedType) base, this);
            } else {
                compiler.getPreparedSchema().registerExtensionOfBuiltInType(base.getFingerprint(), this);
            }
        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        if (result && getDerivationMethod() == DERIVATION_RESTRICTION && base instanceof UserComplexType
                && !isSimpleContent() && !((UserComplexType) base).isSimpleContent()) {
            UserComplexType baseType = (UserComplexType) base;
            if (baseType.isAllContent()) {
                String reason = isSubsumedBy(baseType, compiler);
                if (reason != null) {
                    compiler.error("The content model of the complex type " + getDescription() +
                            " is not a valid restriction of the content model of the type " + baseType.getDescription() + ". " + reason, this);
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            } else {
                PreparedSchema schema = compiler.getPreparedSchema();
                compiler.scheduleAutomatonCheck(schema.compileComplexType(compiler, baseType),
                        schema.compileComplexType(compiler, this));
            }
        }
        return result;
    }

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        if (references.contains(this)) {
            compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
            throw new SchemaException("Circular definition found");
        }
        SchemaType base = getBaseType();
        if (base instanceof UserSchemaComponent) {
            references.push(this);
            ((UserSchemaComponent) base).lookForCycles(references, compiler);
            references.pop();
        }
    }

    /**
     * Write the type to the exported schema component model. The attribute uses written are the
     * complete set, including those inherited from the base type; the particle is the effective
     * content model; and the finite state machine of the compiled type is included.
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("complexType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        if (getBaseType() != null) {
            serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        }
        serializer.emitAttribute("derivationMethod", derivationName(getDerivationMethod()));
        serializer.emitAttribute("variety", varietyName());
        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");
        if (isSimpleContent() && getSimpleContentType() != null) {
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        if (getBlock() != 0) {
            serializer.emitAttribute("block", derivationSet(getBlock()));
        }
        if (getFinalProhibitions() != 0) {
            serializer.emitAttribute("final", derivationSet(getFinalProhibitions()));
        }
        Wildcard open = getOpenContentWildcard();
        if (open != null) {
            serializer.startElement("openContent");
            serializer.emitAttribute("mode", openContentMode);
            serializer.emitAttribute("wildcard", serializer.getId(open, false));
            serializer.endElement();
        }
        AttributeGroupDecl attributes = getCombinedAttributeGroup();
        for (AttributeUse use : attributes.getAttributeUses()) {
            use.serialize(serializer);
        }
        if (attributes.getAttributeWildcard() != null) {
            attributes.getAttributeWildcard().serialize(serializer);
        }
        Particle p = getParticle();
        if (p != null && !isSimpleContent() && !isEmptyContent()) {
            try {
                p.serializeParticle(serializer);
            } catch (MissingComponentException e) {
                throw new XPathException(e);
            }
        }
        CompiledComplexType compiled = serializer.getSchema().getCompiledComplexType(this);
        if (compiled != null && compiled.getFiniteStateMachine() != null && !isAllContent()) {
            compiled.getFiniteStateMachine().serialize(serializer);
        }
        for (Assertion assertion : assertions) {
            assertion.serialize(serializer);
        }
        serializer.endElement();
    }

    private String varietyName() {
        if (variety == ComplexVariety.MIXED) {
            return "mixed";
        } else if (variety == ComplexVariety.EMPTY) {
            return "empty";
        } else if (variety == ComplexVariety.SIMPLE) {
            return "simple";
        } else {
            return "element-only";
        }
    }

    private static String derivationSet(int set) {
        String s = (set & DERIVATION_EXTENSION) != 0 ? "extension" : "";
        if ((set & DERIVATION_RESTRICTION) != 0) {
            s += (s.isEmpty() ? "" : " ") + "restriction";
        }
        return s;
    }

    private static final StringValue SV_COMPLEX_TYPE_DEFINITION = new StringValue("Complex Type Definition");
    private static final StringValue SV_CONTENT_TYPE = new StringValue("Content Type");

    /**
     * Get the type as a function item, giving access to its properties as a schema component
     *
     * @return the function item
     */

    @Override
    public FunctionItem getComponentAsFunction() {
        UserComplexType thisType = this;
        return accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return SV_COMPLEX_TYPE_DEFINITION;
                case "implementation":
                    return new ObjectValue<>(thisType);
                case "name":
                    return isAnonymousType() ? EmptySequence.INSTANCE : new StringValue(getName());
                case "target namespace":
                    return isAnonymousType() ? EmptySequence.INSTANCE : new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "base type definition":
                    return getBaseType() == null ? EmptySequence.INSTANCE : getBaseType().getComponentAsFunction();
                case "derivation method":
                    return new StringValue(derivationName(getDerivationMethod()));
                case "abstract":
                    return BooleanValue.get(isAbstract);
                case "attribute uses": {
                    List<Item> uses = new ArrayList<>();
                    for (AttributeUse use : getCombinedAttributeGroup().getAttributeUses()) {
                        uses.add(use.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(uses);
                }
                case "attribute wildcard": {
                    AttributeWildcard wildcard = getCombinedAttributeGroup().getAttributeWildcard();
                    return wildcard == null ? EmptySequence.INSTANCE : wildcard.getWildcard().getComponentAsFunction();
                }
                case "content type":
                    return accessorFunction(contentArg -> {
                        switch (contentArg.head().getStringValue()) {
                            case "class":
                                return SV_CONTENT_TYPE;
                            case "variety":
                                return new StringValue(varietyName());
                            case "particle":
                                return getParticle() == null || isSimpleContent() ? EmptySequence.INSTANCE : getParticle().getComponentAsFunction();
                            case "simple type definition":
                                return getSimpleContentType() == null ? EmptySequence.INSTANCE : getSimpleContentType().getComponentAsFunction();
                            default:
                                return EmptySequence.INSTANCE;
                        }
                    });
                case "assertions": {
                    List<Item> list = new ArrayList<>();
                    for (Assertion assertion : getAssertions()) {
                        list.add(assertion.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }
}

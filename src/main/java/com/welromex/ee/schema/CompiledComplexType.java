package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.CountingState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.NonDeterminizedState;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.OpenContentVariety;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * CompiledComplexType provides the compiled form of a complex type.
 * <p>The compiled form of a complex type contains a finite state machine which
 * can be used to validate an element in accordance with the rules for the
 * corresponding type. It also maintains maps of the types associated with
 * context-determined child element and attribute names.</p>
 */

public class CompiledComplexType {

    /**
     * The type to be compiled
     */

    private final UserComplexType type;

    /**
     * The schema to which the type belongs.
     */

    private final PreparedSchema schema;

    private static final boolean debug = false;

    /**
     * The finite state machine used for validating elements whose content is typed with this
     * complex type.
     */

    private FiniteStateMachine machine;
    private boolean built = false;
    private Map<StructuredQName, SchemaType> contextDeterminedTypesForElements;
    private Map<StructuredQName, SimpleType> contextDeterminedTypesForAttributes;

    /**
     * Create a CompiledType with a new finite state machine
     *
     * @param type the complex type definition to be compiled
     */

    public CompiledComplexType(PreparedSchema schema, UserComplexType type) {
        this.schema = schema;
        this.type = type;
        machine = new FiniteStateMachine(type, false);
    }

    /**
     * Create a CompiledType to represent a given type, using a given FiniteStateMachine
     *
     * @param type  the complex type definition to be compiled
     * @param fsm   the finite state machine used to validate elements of this type
     */

    public CompiledComplexType(PreparedSchema schema, UserComplexType type, FiniteStateMachine fsm) {
        this.schema = schema;
        this.type = type;
        machine = fsm;
    }

    /**
     * Get the configuration
     *
     * @return the Saxon configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return schema.getConfiguration();
    }

    /**
     * Get the type to which this CompiledType belongs
     *
     * @return the type to which this CompiledType relates
     */

    public UserComplexType getType() {
        return type;
    }

    /**
     * Get the Schema to which the complex type belongs
     *
     * @return the schema to which the type belongs
     */

    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Determine the type annotation of an element defined in this complex type
     *
     * @param elementName the name of the element whose type is required
     * @param schema      The schema holding the declaration (not necessarily the same as the schema in which
     *                    the type is defined)
     * @param considerExtensions if true, find the union of possibilities in the event of several extensions of this element
     * @return the schema type
     * @throws net.sf.saxon.type.MissingComponentException
     */

    public SchemaType getElementParticleType(int elementName,
            PreparedSchema schema, boolean considerExtensions)
            throws MissingComponentException {
        // With considerExtensions, an element declared in this type's own particle wins outright,
        // and extensions are consulted only when the particle does not declare it.
        Particle p = type.getParticle();
        SchemaType child = p == null ? null : p.getElementParticleType(elementName, schema);
        if (child != null) {
            return child;
        }
        if (considerExtensions) {
            Wildcard ocw = type.getOpenContentWildcard();
            // A match on the open content wildcard allows any element here, so the answer is
            // xs:anyType without looking at extensions.
            if (ocw != null && ocw.matches(elementName, true, schema, type)) {
                return AnyType.INSTANCE;
            }
            // Extensions that agree on one type yield that type. Two different types give
            // xs:anyType, because the element's type then depends on which extension is in use.
            for (UserComplexType st : schema.getExtensionsOfType(type)) {
                SchemaType ext = st.getElementParticleType(elementName, schema, false);
                if (ext != null) {
                    if (child == null) {
                        child = ext;
                    } else if (child == ext) {
                        // same type as already found: nothing to do
                    } else {
                        return AnyType.INSTANCE;
                    }
                }
            }
        }
        return child;
    }


    /**
     * Get the cardinality of a child element, allowing for the schema-defined
     * cardinality and the cardinality implied by any wildcard allowing
     * unlimited occurrences of other elements
     *
     * @param elementName the element name
     * @param schema      the enclosing schema
     * @param considerExtensions if true, find the union of possibilities in the event of several extensions of this element
     * @return the required cardinality
     * @throws net.sf.saxon.type.MissingComponentException
     */

    public int getElementParticleCardinality(int elementName, PreparedSchema schema, boolean considerExtensions)
            throws MissingComponentException {
        Particle p = type.getParticle();
        // With no particle the element cannot occur, so the base is ALLOWS_ZERO. An open content
        // wildcard match below still widens this to zero-or-more.
        int baseCardinality = p == null ? StaticProperty.ALLOWS_ZERO : p.getElementParticleCardinality(elementName, schema);
        Wildcard ocw = type.getOpenContentWildcard();
        if (ocw != null && ocw.matches(elementName, true, schema, type)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        if (considerExtensions) {
            for (UserComplexType ext : schema.getExtensionsOfType(type)) {
                // Zero-or-more is already the widest cardinality, and a union cannot widen it
                // further, so the remaining extensions are skipped.
                if (baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                    break;
                }
                int extCardinality = ext.getElementParticleCardinality(elementName, schema, false);
                baseCardinality = Cardinality.union(baseCardinality, extCardinality);
            }
        }
        return baseCardinality;
    }

    /**
     * Gather the list of schema-defined fingerprints of permitted child elements, allowing for
     * elements defined in the Particle, and elements defined in extensions of this type
     *  @param children map in which the results are accumulated
     * @param schema   the schema in question (the "focus schema"
     * @param ignoreWildcards
     */

    public void gatherAllPermittedChildren(PreparedSchema schema,
                                           IntHashSet children, boolean ignoreWildcards)
            throws SchemaException {
        Particle p = type.getParticle();
        // A type with no particle contributes nothing, and its extensions are not visited either.
        if (p == null) {
            return;
        }
        p.gatherAllPermittedElements(schema, children, ignoreWildcards);
        // Each extension recurses through its own extensions, so the whole extension tree below
        // this type is covered.
        for (UserComplexType uct : schema.getExtensionsOfType(type)) {
            uct.gatherAllPermittedChildren(schema, children, ignoreWildcards);
        }
    }

    /**
     * Gather the fingerprints of all element names that are permitted as descendants of this type
     *
     * @param schema      the schema in question (the "focus" schema)
     * @param descendants a set to which the element names are added
     */

    public void gatherAllPermittedDescendants(PreparedSchema schema, IntHashSet descendants)
            throws SchemaException {
        Particle p = type.getParticle();
        if (p == null) {
            return;
        }
        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(schema, permittedChildren, false);
        // -1 in the set marks that any element name may appear. The descendant set is then just
        // that marker, since no finite list applies.
        if (permittedChildren.contains(-1)) {
            descendants.add(-1);
        } else {
            IntIterator kids = permittedChildren.iterator();
            while (kids.hasNext()) {
                int c = kids.next();
                // add() is true only for a name not seen before. This keeps recursive content
                // models, where an element may contain itself, from looping forever.
                if (descendants.add(c)) {
                    SchemaType childType = getElementParticleType(c, schema, true);
                    if (childType == null) {
                        throw new AssertionError("Child particle " + c + " not found");
                    }
                    if (childType instanceof ComplexType) {
                        if (childType instanceof UserComplexType) {
                            ((UserComplexType) childType).gatherAllPermittedDescendants(schema, descendants);
                        } else {
                            descendants.add(-1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the type annotation of a descendant element defined in this complex type.
     * If there are multiple possibilities, return xs:anyType.
     *
     * @param schema      The principal schema
     * @param elementName the name of the element whose type is required
     * @return the schema type, or null if none is found
     */

    public SchemaType getDescendantElementType(PreparedSchema schema, int elementName) throws SchemaException {
        Set<SchemaType> parentsConsidered = new HashSet<>();
        Set<SchemaType> foundTypes = new HashSet<>();
        getDescendantElementTypes(schema, elementName, parentsConsidered, foundTypes);
        // The types found are collapsed to a single answer: none gives null, exactly one gives
        // that type, and several give xs:anyType.
        if (foundTypes.isEmpty()) {
            return null;
        } else if (foundTypes.size() == 1) {
            for (SchemaType st : foundTypes) {
                return st;
            }
            return null;
        } else {
            return AnyType.INSTANCE;
        }
    }

    /**
     * Get the set of types that can be associated with elements having a given fingerprint
     * @param schema the principal schema
     * @param elementName the name of the element whose type is required
     * @param parentsConsidered child ComplexType objects that have already been considered;
     *                          useful to suppress processing in the event of cyclic type relationships
     * @param foundTypes the set to be filled with the required types
     * @throws SchemaException
     */
    private void getDescendantElementTypes(PreparedSchema schema, int elementName, Set<SchemaType> parentsConsidered, Set<SchemaType> foundTypes)
            throws SchemaException {
        Particle p = type.getParticle();
        if (p == null) {
            return;
        }
        // The element may be a direct child here as well as a deeper descendant, so both routes
        // add to foundTypes.
        SchemaType targetType = getElementParticleType(elementName, schema, true);
        if (targetType != null) {
            foundTypes.add(targetType);
            // Once xs:anyType is found, the final answer is xs:anyType whatever else turns up, so
            // the search stops.
            if (targetType == AnyType.INSTANCE) {
                return;
            }
        }
        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(schema, permittedChildren, false);
        if (permittedChildren.contains(-1)) {
            foundTypes.add(AnyType.INSTANCE);
            return;
        }
        IntIterator kids = permittedChildren.iterator();
        while (kids.hasNext()) {
            int c = kids.next();
            SchemaType childType = getElementParticleType(c, schema, true);
            if (childType == null) {
                throw new AssertionError("Child particle " + c + " not found");
            }
            // Each child type is descended into at most once across the whole search, which ends
            // the recursion for cyclic type relationships.
            if (parentsConsidered.contains(childType)) {
                continue;
            }
            parentsConsidered.add(childType);
            if (childType instanceof ComplexType) {
                if (childType instanceof UserComplexType) {
                    CompiledComplexType compiledChildType = getSchema().getCompiledComplexType((UserComplexType)childType);
                   compiledChildType.getDescendantElementTypes(schema, elementName, parentsConsidered, foundTypes);
                } else {
                    // A built-in complex type cannot be searched further, so the type itself is
                    // recorded as a possible result.
                    foundTypes.add(childType);
                }
            }
        }
    }

    /**
     * Get the cardinality of the contained element with a given fingerprint
     *
     * @param schema           the schema
     * @param elementFingerprint the fingerprint of the element
     * @throws SchemaException
     */
    public int getDescendantElementCardinality(PreparedSchema schema, int elementFingerprint)
            throws SchemaException {
        // Starts at zero occurrences. Direct occurrences are added, and each occurrence inside a
        // child counts as the child's cardinality times the count within that child.
        int cardinality = StaticProperty.ALLOWS_ZERO;
        IntHashSet children = new IntHashSet();
        gatherAllPermittedChildren(schema, children, false);
        // Any wildcard child means the element may occur without bound.
        if (children.contains(-1)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        IntIterator kids = children.iterator();
        while (kids.hasNext()) {
            int child = kids.next();
            int childCard = getElementParticleCardinality(child, schema, true);
            if (child == elementFingerprint) {
                cardinality = Cardinality.sum(cardinality, childCard);
                // Once many occurrences are allowed, further sums cannot narrow the result, so it
                // is returned early.
                if (Cardinality.allowsMany(cardinality)) {
                    return cardinality;
                }
            }
            SchemaType childType = getElementParticleType(child, schema, true);
            if (childType != null && childType.isComplexType()) {
                IntHashSet childDescendants = new IntHashSet();
                ((ComplexType) childType).gatherAllPermittedDescendants(schema, childDescendants);
                if (childDescendants.contains(-1)) {
                    return StaticProperty.ALLOWS_ZERO_OR_MORE;
                }
                if (childDescendants.contains(elementFingerprint)) {
                    // For example, a child that may repeat and always contains the element once
                    // allows the element many times overall.
                    cardinality = Cardinality.sum(cardinality,
                            Cardinality.multiply(childCard, ((ComplexType) childType).getDescendantElementCardinality(schema, elementFingerprint)));
                    if (cardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                        return cardinality;
                    }
                }
            }
        }
        return cardinality;
    }

    /**
     * Determine the actual SchemaType of a given attribute use
     *
     * @param attributeName Name of the attribute required
     * @param schema        The original schema (not necessarily the same as the one
     *                      in which the complex type is defined)
     * @return the schema type, if known, else null. "Known" means that there is a local attribute
     * declaration, or a global attribute declaration, which can be found in the enclosing schema.
     * @throws net.sf.saxon.type.SchemaException
     */

    public SimpleType getAttributeUseType(StructuredQName attributeName, PreparedSchema schema) throws SchemaException {
        AttributeGroupDecl ag = type.getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        // A prohibited use falls through, so extensions or the wildcard may still supply a type
        // for the name.
        if (use != null && !use.isProhibited()) {
            return ((AttributeDecl) use.getTarget()).getType();
        }

        SimpleType attType = null;
        for (UserComplexType st : schema.getExtensionsOfType(type)) {
            SimpleType ext = st.getAttributeUseType(attributeName, schema);
            if (ext != null) {
                if (attType == null) {
                    attType = ext;
                } else if (attType == ext) {
                    // same type as already found: nothing to do
                } else {
                    // Extensions that disagree leave only xs:anySimpleType as a type true of every
                    // case.
                    return AnySimpleType.INSTANCE;  // different extensions have different types
                }
            }
        }
        if (attType != null) {
            return attType;
        }

        AttributeWildcard awild = ag.getAttributeWildcard(new Stack<>());
        if (awild == null) {
            return null;
        }
        Wildcard wild = awild.getWildcard();

        if (wild.matches(attributeName, false, schema, null)) {
            // processContents decides the result for a wildcard-matched name: skip gives
            // anySimpleType, strict requires a global declaration and gives null without one, and
            // any other mode uses the declaration if present, else anySimpleType.
            switch (wild.getProcessContents()) {
                case "skip":
                    return AnySimpleType.INSTANCE;

                case "strict":
                      {
                        AttributeDecl decl = schema.getAttributeDecl(attributeName);
                        if (decl == null) {
                            return null;
                        }
                        return decl.getType();
                    }

                default:
                      {
                        AttributeDecl decl = schema.getAttributeDecl(attributeName);
                        if (decl == null) {
                            return AnySimpleType.INSTANCE;
                        } else {
                            return decl.getType();
                        }
                    }
            }
        } else {
            return null;
        }
    }




    /**
     * Get the cardinality of an attribute, allowing for the schema-defined
     * cardinality and the cardinality implied by any wildcard allowing
     * unspecified attributes
     *
     * @param attributeName the attribute name name
     * @param schema        the enclosing schema
     * @return the required cardinality
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public int getAttributeUseCardinality(StructuredQName attributeName, PreparedSchema schema)
            throws SchemaException {
        AttributeGroupDecl ag = type.getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        if (use != null) {
            return use.getCardinality();
        }
        // The extensions' cardinalities are OR-ed together; zero means none of them contributed
        // anything.
        int card = 0;
        for (UserComplexType ext : schema.getExtensionsOfType(type)) {
            int c = ext.getAttributeUseCardinality(attributeName, schema);
            card |= c;
        }
        if (card != 0) {
            return card;
        }

        AttributeWildcard awild = ag.getAttributeWildcard();
        if (awild == null) {
            return StaticProperty.ALLOWS_ZERO;
        }
        Wildcard wild = awild.getWildcard();
        if (wild.matches(attributeName, false, schema, null)) {
            // An attribute allowed only by the wildcard may be present at most once.
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        } else {
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    /**
     * Ask whether the complex type allows attributes
     *
     * @return true if the complex type is permitted any attributes (i.e.,
     * either explicitly or if it has an attribute wildcard)
     *
     */

    public boolean allowsAttributes() throws MissingComponentException {
        AttributeGroupDecl ag = type.getCombinedAttributeGroup();
        if (!ag.getAttributeUses().isEmpty()) {
            return true;
        }
        if (ag.getAttributeWildcard() != null) {
            return true;
        }
        for (SchemaType ext : schema.getExtensionsOfType(type)) {
            if (((UserComplexType) ext).allowsAttributes(schema)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Ask whether the particle, or the particle of any extension of this type,
     * contains an element wildcard.
     *
     * @return true if permitted
     *
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        if (type.getParticle() != null && type.getParticle().containsElementWildcard()) {
            return true;
        }
        for (SchemaType ext : schema.getExtensionsOfType(type)) {
            if (((UserComplexType) ext).containsElementWildcard(schema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a map containing the types that can be used for a context-determined name.
     * @param schema the schema
     */

    public void makeContextDeterminedTypeMapForElements(PreparedSchema schema) throws SchemaException {
        // The map is built once. Later calls leave the existing map unchanged.
        if (contextDeterminedTypesForElements != null) {
            return;
        }
        contextDeterminedTypesForElements = new HashMap<>();
        gatherContextDeterminedTypesForElements(contextDeterminedTypesForElements, schema);
    }

    private void gatherContextDeterminedTypesForElements(Map<StructuredQName, SchemaType> map,
                                                                PreparedSchema schema)
            throws SchemaException {
        // The base type's entries go in first, so an entry here for the same name replaces the
        // base type's entry.
        SchemaType base = type.getBaseType();
        if (base instanceof UserComplexType) {
            CompiledComplexType compiledBase = schema.getCompiledComplexType((UserComplexType)base);
            compiledBase.gatherContextDeterminedTypesForElements(map, schema);
        }
        Particle p = type.getParticle();
        if (p != null) {
            IntHashSet children = new IntHashSet();
            p.gatherAllPermittedElements(schema, children, true);
            IntIterator kids = children.iterator();
            while (kids.hasNext()) {
                int fp = kids.next();
                // This local named type hides the field of the same name. Extensions are excluded,
                // so only this type's own declaration counts.
                SchemaType type = getElementParticleType(fp, schema, false);
                map.put(getConfiguration().getNamePool().getStructuredQName(fp), type);
            }
        }
    }

    /**
     * Get the type recorded for a context-determined element name.
     * Returns null if not found, or if the map has not been built.
     */

    public SchemaType getContextDeterminedTypeForElement(StructuredQName fp) {
        // Returns null both when the map is unbuilt and when the name is absent, so callers cannot
        // tell the two apart.
        if (contextDeterminedTypesForElements == null) {
            return null;
        }
        return contextDeterminedTypesForElements.get(fp);
    }


    /**
     * Create a map containing the types that can be used for a context-determined name.
     * @param schema the schema
     */

    public void makeContextDeterminedTypeMapForAttributes(PreparedSchema schema) throws SchemaException {
        if (contextDeterminedTypesForAttributes != null) {
            return;
        }
        contextDeterminedTypesForAttributes = new HashMap<>();
        gatherContextDeterminedTypesForAttributes(contextDeterminedTypesForAttributes, schema);
    }

    private void gatherContextDeterminedTypesForAttributes(Map<StructuredQName, SimpleType> map,
                                                            PreparedSchema schema)
            throws SchemaException {
        SchemaType base = type.getBaseType();
        if (base instanceof UserComplexType) {
            CompiledComplexType compiledBase = schema.getCompiledComplexType((UserComplexType)base);
            compiledBase.gatherContextDeterminedTypesForAttributes(map, schema);
        }
        // Only this type's own attribute group is read here. Inherited uses come from the
        // recursive call on the base type above.
        for (AttributeUse use : type.getAttributeGroup().getAttributeUses()) {
            if (!use.isProhibited()) {
                StructuredQName fp = use.getTargetComponentName();
                SimpleType type = getAttributeUseType(fp, schema);
                map.put(fp, type);
            }
        }
    }

    public SimpleType getContextDeterminedTypeForAttribute(StructuredQName fp) {
        if (contextDeterminedTypesForAttributes == null) {
            return null;
        }
        return contextDeterminedTypesForAttributes.get(fp);
    }


    /**
     * Analyze an expression that constructs the content of an element against the content model
     * of this complex type, reporting static errors where the content cannot be valid
     *
     *
     * @param expression the expression that will construct the content of the element
     * @param kind       the element kind
     * @param schema     the schema for the complex type
     * @throws net.sf.saxon.trans.XPathException if a static error is found
     */

    public void analyzeContentExpression(Expression expression, int kind, Schema schema) throws XPathException {
        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        // if the content type has a required attribute, check that the expression is capable of supplying it

        for (AttributeUse use : type.getAttributeGroup().getAttributeUses()) {
            if (use.isRequired()) {
                // When the whole expression cannot produce attributes at all, a required attribute
                // can never be supplied, so this is a static error.
                if (th.relationship(expression.getItemType(), NodeKindType.ATTRIBUTE) == Affinity.DISJOINT) {
                    throw new XPathException("Type " + type.getDescription() +
                            " defines a mandatory attribute " +
                            use.getTargetComponentName().getDisplayName() + ", but there is no instruction to create such an attribute")
                            .withLocation(expression.getLocation()).asStaticError();
                }

                if (expression instanceof Block) {
                    Operand[] children = ((Block) expression).getOperanda();
                    boolean foundPossible = false;
                    if (children != null) {
                        for (Operand o : children) {
                            Expression child = o.getChildExpression();
                            // A fixed attribute satisfies the requirement only if its name matches
                            // the required one. Any other child that might yield attributes counts
                            // as possibly supplying it.
                            if (child instanceof FixedAttribute) {
                                if (((FixedAttribute) child).getAttributeFingerprint() ==
                                        use.getAttributeDeclaration().getFingerprint()) {
                                    foundPossible = true;
                                    break;
                                }
                            } else {
                                // if there are computed attributes, we have a problem - at present we give the benefit of the doubt
                                if (th.relationship(child.getItemType(), NodeKindType.ATTRIBUTE) != Affinity.DISJOINT) {
                                    foundPossible = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!foundPossible) {
                        XPathException err = new XPathException("Type " + type.getDescription() +
                                " defines a mandatory attribute " +
                                use.getTargetComponentName().getDisplayName() + ", but there is no instruction to create such an attribute")
                                .withLocation(expression.getLocation()).asStaticError();
                        throw err;
                    }
                }
            }
        }

        if (expression instanceof Block) {
            // check list of children in expression against the CompiledType
            Operand[] children = ((Block) expression).getOperanda();
            if (children == null) {
                return;
            }
            for (Operand o : children) {
                o.getChildExpression().checkPermittedContents(type, false);
            }

            // The walk below covers only sequential content models; all-groups get no automaton
            // here. The walk follows fixed child elements through the state machine in order.
            if (getFiniteStateMachine() != null && !type.isAllContent()) {
                State state = getInitialState();
                for (Operand o : children) {
                    Expression child = o.getChildExpression();
                    if (child instanceof FixedElement) {
                        NodeName elementName = ((FixedElement) child).getFixedElementName();
                        int fingerprint = ((FixedElement) child).getFixedElementName().getFingerprint();
                        Edge edge = state.getTransition(fingerprint, type, (PreparedSchema)schema);
                        if (edge == null) {
                            FiniteStateMachine machine = getFiniteStateMachine();
                            Wildcard openContentWildcard = machine.getOpenContentWildcard();
                            // With interleaved open content an unmatched wildcard element leaves
                            // the state unchanged. With suffix open content it is accepted only
                            // after a final state, and from then on only wildcard matches are
                            // allowed.
                            if (openContentWildcard != null && openContentWildcard.matches(elementName, true, schema, type)) {
                                if (machine.isOpenContentInterleaved()) {
                                    continue;
                                }
                                if (state.isFinalState()) {
                                    state = SuffixState.getInstance();
                                    continue;
                                }
                            }
                            // A complete content model followed by more elements could still be
                            // valid for an extension of this type, so checking stops here without
                            // error.
                            if (state.isFinalState() && !((PreparedSchema)schema).getExtensionsOfType(type).isEmpty()) {
                                // this is acceptable: the element can match the set of extended types
                                break;
                            }
                            CharSequence sb = state.listAllowedElements();
                            String message;
                            if (state instanceof SuffixState) {
                                message = "The content model does not allow element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                        " to appear after an element that matches the suffix open content wildcard. ";
                            } else {
                                message = "The content model does not allow element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                        " to appear here" +
                                        (openContentWildcard == null ? "" : " (it does not match the open content wildcard)") +
                                        ". " + sb;
                            }
                            throw new XPathException(message, "XPTY0004")
                                    .withLocation(child.getLocation());
                        }
                        try {
                            // makeTransition can reject the step, for example when a counted
                            // occurrence limit is exceeded. That rejection is reported as a static
                            // type error.
                            state = edge.makeTransition(state);
                        } catch (ValidationException e) {
                            throw new XPathException(e.getMessage(), "XPTY0004").withLocation(expression.getLocation());
                        }
                    } else {
                        ItemType t = child.getItemType();
                        // A child that may construct elements makes the actual sequence
                        // unknowable, so the analysis gives up without reporting anything,
                        // including the completeness check below.
                        if (th.relationship(t, NodeKindType.ELEMENT) != Affinity.DISJOINT) {
                            // again, give the benefit of the doubt
                            return;
                        }
                    }
                }
                // Reached only when every child was checked. A state that is not final means
                // required child elements are never constructed.
                if (!state.isFinalState()) {
                    int len = children.length;
                    if (len == 0) {
                        throw new XPathException("The generated content is empty: the schema requires at least one child element")
                                .withErrorCode("XPTY0004").withLocation(expression.getLocation());
                    } else {
                        throw new XPathException("The generated content is incomplete: the schema requires further child elements")
                                .withErrorCode("XPTY0004")
                                .withLocation(children[len - 1].getChildExpression().getLocation());
                    }
                }
            }


        } else {
            // the expression is not a sequence constructor
            expression.checkPermittedContents(type, true);
        }


    }


    /**
     * Set the finite state machine used to represent the content model
     *
     * @param machine the finite state machine
     */

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }


    /**
     * Method to (re-)build internal data structures within the CompiledType for validating an element
     * using this content model. The automaton itself is built by the method makeAutomaton,
     * which is scheduled here; the built flag ensures the work is done only once.
     *
     * @throws net.sf.saxon.type.SchemaException
     * @param compiler
     * @param schema
     */

    public void buildValidationMachinery(SchemaCompiler compiler, PreparedSchema schema) throws SchemaException {
        // The built flag is checked and then set before any real work. A recursive reference back
        // to this type during compilation then returns at once instead of rebuilding.
        if (built || type.getValidationStatus() == SchemaValidationStatus.INVALID) {
            return;
        }
        // if this type is derived from a complex type, process that type first
        SchemaType base = type.getBaseType();
        // The base type is compiled first because this type's extended particle draws on the base
        // type's content.
        if (base instanceof UserComplexType) {
            schema.compileComplexType(compiler, (UserComplexType) base);
        }

        built = true;
        if (type.isSimpleContent() || type.isEmptyContent()) {
            // With simple or empty content, no child elements are allowed, so the initial state is
            // made final and accepts only an empty child sequence.
            machine.getInitialState().setFinalState(true);
        } else if (type.isAllContent()) {
            type.makeExtendedParticle(compiler);
        } else {
            Particle extended = type.makeExtendedParticle(compiler);
            if (extended == null) {
                // no extended particle: the initial state accepts empty content
                machine.getInitialState().setFinalState(true);
                machine.setOpenContentWildcard(type.getOpenContentWildcard(), type.getOpenContentMode() == OpenContentVariety.INTERLEAVE);
            } else {
                // The automaton is deferred through the compiler queue; makeAutomaton runs later.
                compiler.scheduleAutomaton(this);
                if (type.getParticle() != null) {
                    type.getParticle().compile(compiler);
                }
            }
        }
        // The combined attribute group must exist before the attribute map, because
        // getAttributeUseType reads it.
        type.makeCombinedAttributeGroup();
        makeContextDeterminedTypeMapForAttributes(schema);
        makeContextDeterminedTypeMapForElements(schema);
    }

    /**
     * Make the automaton for this type. Never invoked if the type has all content
     *
     * @param   compiler  provides error reporting
     * @throws net.sf.saxon.type.SchemaException if the automaton cannot be built
     */

    protected void makeAutomaton(SchemaCompiler compiler) throws SchemaException {
        Particle extended = type.getParticle();
        // The particle is compiled backwards from this accepting state, giving a nondeterministic
        // machine that is then determinized.
        NonDeterminizedState finalState = new NonDeterminizedState(machine);
        finalState.setFinalState(true);
        try {
            AutomatonState state = FiniteStateMachine.compileParticle(compiler, extended, finalState, type, machine);
            machine.setInitialState(state);
            // determinize returns the machine that is kept, so the open content wildcard is set
            // after this line and goes onto that machine.
            machine = FiniteStateMachine.determinize(compiler, machine);
            machine.setOpenContentWildcard(type.getOpenContentWildcard(), type.getOpenContentMode() == OpenContentVariety.INTERLEAVE);
        } catch (SchemaException err) {
            // The error is reported through the compiler with this type as context, and also
            // rethrown so the caller stops.
            compiler.error("Error in complex type " + type.getDescription() + ": " + err.getMessage(), type);
            throw err;
        }
    }

    /**
     * Reset the built flag and construct the validation machinery for this complex type again
     *
     * @throws net.sf.saxon.type.SchemaException
     * @param compiler
     */

    public void recompile(SchemaCompiler compiler) throws SchemaException {
        // Clearing the flag is what makes buildValidationMachinery do the work again instead of
        // returning early.
        built = false;
        buildValidationMachinery(compiler, schema);
    }

    public void cancelValidation() {
        built = false;
    }

    /**
     * Get the finite state machine used to validate elements of this type
     *
     * @return the FiniteStateMachine used to validate the content of elements of this type
     *
     */

    public FiniteStateMachine getFiniteStateMachine() {
        return machine;
    }

    /**
     * Get the initial state of the finite state machine used for validating elements in this
     * content model. This will have a counter attached if the automaton is a counting
     * automaton
     *
     * @return the initial state of the FSM
     */

    public State getInitialState() {
        AutomatonState as = machine.getInitialState();
        // A counting automaton gets a fresh CountingState with its counter at 0 on each call, so
        // separate validations never share a counter.
        if (as.requiresCounter()) {
            return new CountingState(as, 0);
        } else {
            return as;
        }
    }


}

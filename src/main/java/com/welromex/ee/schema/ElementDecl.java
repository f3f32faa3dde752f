package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.IElementDecl;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Element Declarations
 */
public class ElementDecl extends SchemaStructure implements
        UserSchemaComponent, SerializableSchemaComponent, ComponentWithValueConstraint, IElementDecl, Term {

    /**
     * The derivation methods blocked for substitution (the "block" attribute)
     */
    private int block = 0;

    private ModelGroupDefinition containingModelGroup = null;
    private UserComplexType containingComplexType = null;
    private List<IdentityConstraintReference> constraintRefs = null;
    private int finalProhibitions = 0;
    private ValueConstraint valueConstraint;
    private final boolean global;
    private boolean isAbstractDecl = false;
    private StructuredQName elementName;
    private int fingerprint = -1;
    private NamespaceResolver namespaceResolver;
    private boolean nillable = false;
    /**
     * Null until the first head is added. Null means the declaration names no heads.
     */
    private List<SimpleComponentReference> substitutionGroupOwners = null;
    private NamespaceUri targetNamespace;
    private TypeReference typeReference = null;
    private Collection<UserComplexType> complexTypesUsingThisElement = new ArrayList<UserComplexType>();
            // records the complex types that use this element declaration in their content model
    private List<TypeAlternative> typeAlternatives = null;

    /**
     * Generated identifier, compared when testing whether two declarations are the same
     */
    private String generatedId = null;

    /**
     * Construct an ElementDecl
     *
     * @param config Schema configuration object
     * @param global true if declaration is global
     * @param locator Identifies position in source document
     */

    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator locator) {
        setLocator(locator);
        this.global = global;
        setConfiguration(config);
        // Created here so that this list is never null, and the loops over it need no null check.
        this.constraintRefs = new ArrayList<IdentityConstraintReference>(3);

    }

    @Override
    public void setGeneratedId(String id) {
        this.generatedId = id;
    }

    /**
     * Save any namespace resolver from the xs:element declaration, for use later.
     * Not required for all declarations, but always required for default and fixed values.
     * @param resolver the namespace resolver (declared namespaces in the current scope)
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Add an identity constraint reference to the element definition. This
     * will be a reference to a Key, KeyRef, or Unique object.
     *
     * @param constraint an identity constraint reference
     */

    public void addIdentityConstraint(IdentityConstraintReference constraint) {
        // A null constraint is ignored, so the list never holds null.
        if (constraint == null) {
            return;
        }
        constraintRefs.add(constraint);
    }

    /**
     * Set the containing complex type definition. In the case of a local element declaration,
     * the containingComplexType records the complex type in which the declaration appears,
     * while the ElementDecl itself is accessible only by navigating the content model
     * of that complex type. For a global element declaration it returns null.
     *
     * @param type the containing complex type definition
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Set the containing model group definition. If the declaration occurs as a particle within the effective
     * content model of a complex type, return the containing complex type. If it occurs within the definition
     * of a model group, return the enclosing model group.
     *
     * @param type the containing model group definition. May be null if the local element declaration is immediately
     *             inside a complex type.
     */

    public void setContainingModelGroup(ModelGroupDefinition type) {
        containingModelGroup = type;
    }

    /**
     * Get the block property, which defines those types of derivation that are disallowed
     *
     * @return An integer code representing the "block" attribute
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get the value constraint
     *
     * @return the value constraint if one was imposed; null otherwise
     */

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Get the substitution group exclusions (the "final" property)
     *
     * @return An integer code representing the "final" attribute
     */

    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Check whether derivation of a particular kind is allowed
     *
     * @param derivation bit mask indicating the kind of derivation (2 = extension, 1 = restriction)
     * @return true if this kind of derivation is allowed
     */

    public boolean allowsDerivation(int derivation) {
        // For example, with finalProhibitions 3 and derivation 2, the result is 3 & 2 = 2, so the
        // derivation is not allowed. With finalProhibitions 1, the same derivation is allowed.
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Get the containing complex type definition. In the case of a local element declaration,
     * the containingComplexType records the complex type in which the declaration appears,
     * while the ElementDecl itself is accessible only by navigating the content model
     * of that complex type. For a global element declaration it returns null.
     *
     * @return the containing complex type definition for local element declarations; null for a global element declaration.
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the containing model group definition. If the declaration occurs as a particle within the effective
     * content model of a complex type, return the containing complex type. If it occurs within the definition
     * of a model group, return the enclosing model group.
     *
     * @return the containing model group definition. May be null if the local element declaration is
     *         immediately inside a complex type.
     */

    public ModelGroupDefinition getContainingModelGroup() {
        return containingModelGroup;
    }

    /**
     * Get the fixed value if any
     *
     * @return the fixed value if present, or null otherwise
     */

    @Override
    public AtomicSequence getFixedValue() {
        // Returns null when getFixedValueConstraint yields no constraint.
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    @Override
    public UnicodeString getFixedValueLexicalForm() {
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the identity-constraint associated with this element declaration
     *
     * @return a list of identity constraint definitions
     */

    public List<IdentityConstraintReference> getIdentityConstraints() {
        return constraintRefs;
    }

    /**
     * Get the display name of the element (the name in the prefixed form used in the schema document)
     *
     * @return the display name of this element
     */
    public String getDisplayName() {
        return elementName.getDisplayName();
    }

    /**
     * Get the local name of the element declaration
     *
     * @return the local part of the element name
     */

    public String getName() {
        return elementName.getLocalPart();
    }

    /**
     * Get the target namespace of the element declaration
     *
     * @return a namespace URI, possibly empty for no namespace
     */

    public NamespaceUri getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the type as a Fingerprint
     *
     * @return the type fingerprint
     */

    public int getTypeFingerprint() {
        // Returns -1 while no type reference has been set.
        if (typeReference != null) {
            return typeReference.getTargetFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the Schema Type of this element
     *
     * @return the type defined for this schema type. If no type has yet been established,
     * as can happen transiently during a fixup() operation, return anyType.
     * @throws net.sf.saxon.type.MissingComponentException if the type is not present
     */

    @Override
    public SchemaType getType() throws MissingComponentException {
        // No reference yet means anyType, not null. Callers of getType never receive null from
        // this branch.
        if (typeReference == null) {
            return AnyType.INSTANCE; // for transient use
        }
        SchemaType schemaType = (SchemaType)typeReference.getTarget();
        // An unresolved or invalid target also yields anyType, so callers can still inspect a
        // broken schema without failing here.
        if (schemaType == null || schemaType.getValidationStatus() == SchemaValidationStatus.INVALID) {
            return AnyType.INSTANCE; // cursory examination in a broken schema may encounter unchecked types
        }

        // The source-level simple type is swapped for its working type, and the reference is
        // retargeted. Later calls then return the working type directly, so this getter changes
        // typeReference.
        if (schemaType instanceof SimpleTypeDefinition) {
            schemaType = ((SimpleTypeDefinition)schemaType).getWorkingType();
            typeReference.setTarget(schemaType);
        }
        return schemaType;
    }

    /**
     * Get the heads of the substitution groups to which this element declaration belongs.
     *
     * @return the substitution group heads of this element declaration; empty if there are none
     * @throws net.sf.saxon.type.MissingComponentException if the reference cannot be resolved (unresolved <code>Component</code>)
     */

    public Set<ElementDecl> getSubstitutionGroupOwners() throws MissingComponentException {
        // A new set is built on every call, and a head named twice appears once.
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<ElementDecl>(substitutionGroupOwners.size());
            for (ComponentReference headRef : substitutionGroupOwners) {
                heads.add((ElementDecl)headRef.getTarget());
            }
            return heads;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Register the complex type in which this element declaration is used.
     * Note that it is possible for the same element declaration to be used in more
     * than one complex type.
     * @param type the complex types that uses this element declaration in its content model
     */

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        // The contains check keeps each complex type recorded only once.
        if (!complexTypesUsingThisElement.contains(type)) {
            complexTypesUsingThisElement.add(type);
            // Beyond 10 entries the list becomes a HashSet, so the contains check no longer scans
            // linearly.
            if (complexTypesUsingThisElement.size() > 10) {
                complexTypesUsingThisElement = new HashSet<UserComplexType>(complexTypesUsingThisElement);
            }
        }
    }


    @Override
    public boolean isAbstract() {
        return isAbstractDecl;
    }

    /**
     * Determine whether the element is nillable
     *
     * @return true if the element is nillable
     */
    @Override
    public boolean isNillable() {
        return nillable;
    }

    /**
     * Determine whether the element is declared globally
     *
     * @return true if the element is declared globally
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * Indicate whether this element is abstract
     *
     * @param isAbstract true if the element is declared to be abstract
     */

    public void setAbstract(boolean isAbstract) {
        isAbstractDecl = isAbstract;
    }

    /**
     * Set the derivation methods that are blocked for substitution. Allowed bits are extension (2)
     * and restriction (1); substitution (16) if substitution in general is blocked, and
     * 0 if nothing is blocked.
     *
     * @param block the derivation methods to be blocked
     */

    public void setBlock(int block) {
        this.block = block;
    }


    /**
     * Save the "final" bits as an integer in which bit #0 = set iff restriction in final set, bit#1 = set
     * iff extension is in the final set.
     *
     * @param finalValue the "final" bits representing the "final" attribute
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }


    /**
     * Set the value constraint (default or fixed)
     *
     * @param vc the value constraint object
     */

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Say whether we are to treat the contents as nillable
     *
     * @param nillable true if the element is to be nillable
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Set the name of the element
     *
     * @param elementName the structured QName of the element being declared
     */

    public void setElementName(StructuredQName elementName) {
        this.elementName = elementName;
        // The fingerprint and target namespace are both derived from the name each time it is set.
        // The configuration must already be set, as the constructor ensures.
        fingerprint = getConfiguration().getNamePool().allocateFingerprint(
                elementName.getNamespaceUri(), elementName.getLocalPart());
        targetNamespace = elementName.getNamespaceUri();
    }

    /**
     * Get the name of the component
     *
     * @return the structured QName of the declared element
     */
    @Override
    public StructuredQName getComponentName() {
        return elementName;
    }

    /**
     * Get the fingerprint of the element
     *
     * @return the integer fingerprint.
     */

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Add an element reference to the list of group heads of which this element declaration is a member
     *
     * @param qName the name of an element declaration of which this element declaration is a member of the
     *              substitution group
     */

    public void addSubstitutionGroupHead(StructuredQName qName) {
        // Created on first use. A null list means no heads, and every reader checks for null.
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<SimpleComponentReference>(2);
        }
        SimpleComponentReference headRef = new SimpleComponentReference(SymbolSpace.ELEMENT, qName, getConfiguration());
        // Errors about this reference are located at this declaration.
        headRef.setLocator(this);
        substitutionGroupOwners.add(headRef);
    }

    /**
     * Set the type name representing the type of this element (the name of a type defined in a <simpleType>
     * or <complexType> declaration or an anonymous inner <simpleType> or <complexType> element).
     *
     * @param type reference to the type
     */

    public void setTypeReference(TypeReference type) {
        this.typeReference = type;
    }

    /**
     * Add an element of the type alternative table
     *
     * @param alternative a single entry in the type alternative table
     */

    public void addTypeAlternative(TypeAlternative alternative) {
        // Created on first use, so a non-null table always holds at least one alternative.
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<TypeAlternative>(5);
        }
        typeAlternatives.add(alternative);
    }

    /**
     * Ask whether this element declaration actually uses type alternatives (that is, has a type table containing
     * at least one alternative)
     *
     * @return true if there is at least one type alternative
     */

    @Override
    public boolean hasTypeAlternatives() {
        // True exactly when addTypeAlternative has been called at least once.
        return typeAlternatives != null;
    }

    /**
     * Get the typeAlternative table (including the final "otherwise" entry)
     *
     * @return the type alternative table, or null
     */

    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }


    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // Cycle check over the substitution-group graph. The stack holds the chain of declarations
        // whose heads led here, so every entry is a direct or transitive member of this
        // declaration. For example, if C names head B and B names head A, the walk from C
        // registers C as a member of B, then C and B as members of A. Meeting this declaration on
        // the stack means the chain has looped back to itself.
        for (Object reference : references) {
            ElementDecl member = (ElementDecl)reference;
            if (member == this) {
                compiler.error("Element declaration " + getDisplayName() + " participates in a substitution group whose definition is circular", this);
                // The exception ends the whole recursive walk once the cycle has been reported.
                throw new SchemaException("Circular definition found");
            }
            compiler.addSubstitutionGroupMember(this, member);
        }
        if (substitutionGroupOwners != null) {
            // Pushed only while this declaration's own heads are visited, and popped afterwards,
            // so sibling heads never see each other as members.
            references.push(this);
            for (ComponentReference headRef : substitutionGroupOwners) {
                // Unresolved heads are skipped here. A missing head is reported as a warning by
                // fixupSubstitutionGroup.
                headRef.tryToResolve(compiler, false);
                if (headRef.isResolved()) {
                    ElementDecl head = (ElementDecl)headRef.getTarget();
                    head.lookForCycles(references, compiler);
                }
            }
            references.pop();
        }
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;
        // The body runs only from UNVALIDATED. Marking the declaration VALIDATING first means a
        // re-entrant call through a head or a type skips the body instead of repeating it.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(headRef, compiler, false);
                    // An unresolvable head marks the declaration invalid and drops every head, so
                    // later phases see no substitution group. The type and alternative checks
                    // below are then skipped.
                    if (decl == null) {
                        // Reference missing or could not be resolved
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        substitutionGroupOwners = null;
                        return false;
                    } else {
                        result &= decl.fixup(compiler);
                    }
                }
            }
            // Dangling type references are left for other phases to report.
            if (typeReference != null && !typeReference.isDangling()) {
                SchemaType type;
                try {
                    type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler, false);
                } catch (MissingComponentException e) {
                    type = null;
                }
                if (type == null) {
                    // Reference to missing or unresolvable type
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    // The failed reference is replaced, so later phases never retry the
                    // unresolvable type.
                    typeReference = new TypeReference(StandardNames.XS_UNTYPED, getConfiguration(), this);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result &= (((UserSchemaComponent)type).fixup(compiler));
                }
            }
            if (hasTypeAlternatives()) {
                for (TypeAlternative ta : getTypeAlternatives()) {
                    result &= ta.fixup(compiler);
                }
            }
            // References are only resolved here. Failures are reported by validate.
            for (IdentityConstraintReference icr : constraintRefs) {
                icr.tryToResolve(compiler, false);
            }

        }
        // This is also reached when the body was skipped, so the status follows the result of this
        // call.
        setFixupStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;

    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // This returns early for declarations already validated or in progress, which also stops
        // recursion through heads.
        if (!isValidationNeeded()) {
            return true;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);

        boolean result = true;

        // Resolve the type reference, if any
        boolean checkFirstSubstitutionGroup = true;

        // A declared type always takes precedence. Heads supply the type only when none was
        // declared.
        if (typeReference != null){
           typeReference.tryToResolve(compiler, false);
        } else if (substitutionGroupOwners != null) {
            // With no declared type, the type is taken from the first substitution group head
            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwners.get(0), compiler, false);
            // The head is validated first so that its type is settled before it is copied.
            if (head != null) {
                if (head.getValidationStatus() == SchemaValidationStatus.UNVALIDATED) {
                    result = head.validate(compiler);
                }
                SchemaType headType = head.getType();
                typeReference = new TypeReference(headType.getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(headType);
                // The type was copied from the head, so the derivation check against the first
                // head below is skipped.
                checkFirstSubstitutionGroup = false;
            } else {
                // With no resolvable head, the declaration falls back to anyType.
                typeReference = new TypeReference(AnyType.INSTANCE.getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(AnyType.INSTANCE);
                checkFirstSubstitutionGroup = false;
            }
        }
        // When the type cannot be resolved, the declaration is marked invalid and none of the
        // type-dependent checks below are run.
        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler, false);
            if (!typeReference.isResolved()) {
                setValidationStatus(SchemaValidationStatus.INVALID);
                return true;
            }
        }

        // Implement checking constraints 3.3.3 (5.1 in 1.1)

        SchemaType type = getType();
        if (type != null) {
           if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    result &= ((UserComplexType)type).validate(compiler);
                }
            } else {
                if (type.isSimpleType()) {
                    SimpleType simpleType = (SimpleType)type;
                    if (simpleType instanceof UserSimpleType) {
                        result &= ((UserSimpleType)simpleType).validate(compiler);
                    }
                    // This check applies only under language version 10, and only when the simple
                    // type itself validated without error.
                    if (result && compiler.getLanguageVersion() == Configuration.XSD10) {
                        if (getValueConstraint() != null && simpleType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                            compiler.error("An element of type xs:ID must have no fixed or default value", this);
                            result = false;
                        }
                    }
                }
            }

            // Fixed and default values are both checked against the type when present.
            if (getFixedValue() != null) {
                result &= validateSimpleValue(type, "fixed", compiler);
            }
            if (getDefaultValueLexicalForm() != null) {
                result &= validateSimpleValue(type, "default", compiler);
            }

         // in 1.1 substitution will check whether this element type is derived from that of all the other specified heads
            // according to its final and block. In 1.0 testing extra heads would generate a load of errors.
            boolean first = true;
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    if (checkFirstSubstitutionGroup || !first) {
                        ElementDecl head = (ElementDecl)PreparedSchema.validateReference(headRef, compiler, false);
                        if (head != null) {
                            SchemaType headType = head.getType();
                            try {
                                compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, head.finalProhibitions);
                            } catch (SchemaException err) {
                                compiler.error("Element " + getDisplayName() + " cannot be in the substitution group of " +
                                        head.getDisplayName() + ". " + err.getMessage(), this);
                                result = false;
                            }
                        }
                    }
                    // In version 10 every head after the first adds its own error. For example,
                    // three heads give two errors.
                    if (compiler.getLanguageVersion() == Configuration.XSD10 && !first) {
                        compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                    }
                    first = false;
                }
            }

            // Identity-constraint type checks are queued on the compiler rather than run here.
            for (IdentityConstraintReference constraintRef : constraintRefs) {
                compiler.addPendingTypeCheck(constraintRef, type);
            }

        }
        if (hasTypeAlternatives()) {
            for (TypeAlternative ta : getTypeAlternatives()) {
                SchemaType altType = ta.getSchemaType();
                if (altType instanceof UserDefinedType) {
                    result &= ((UserSchemaComponent)altType).validate(compiler);
                }
                if (altType != ErrorType.getInstance()) {
                    // ErrorType occurs in cursory processing of broken schemas
                    try {
                        // Each alternative type must be validly derived from the declared type
                        // under this declaration's final setting.
                        compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, finalProhibitions);
                    } catch (SchemaException err) {
                        compiler.error("Invalid alternative type. " + err.getMessage(), ta);
                        result = false;
                    }
                }

            }
        }

        // Check any identity constraint references

        for (IdentityConstraintReference icr : constraintRefs) {
            // Validation returns false at the first unresolvable reference, and the remaining
            // references are not checked.
            icr.tryToResolve(compiler, false);
            if (!icr.isResolved()) {
                compiler.error("Cannot resolve integrity constraint reference " +
                        icr.getTargetComponentName().getDisplayName(), this);
                return false;
            }
            IdentityConstraint ic = icr.getTarget();
            // Each expected-kind code is paired with the class named in its error message. Any
            // other code is not checked.
            switch (icr.getExpectedKindOfConstraint()) {
                case 625:
                    if (!(ic instanceof Unique)) {
                        compiler.error("Target of xs:unique reference must be an xs:unique element", icr);
                        result = false;
                    }
                    break;
                case 599:
                    if (!(ic instanceof Key)) {
                        compiler.error("Target of xs:key reference must be an xs:key element", icr);
                        result = false;
                    }
                    break;
                case 600:
                    if (!(ic instanceof KeyRef)) {
                        compiler.error("Target of xs:keyref reference must be an xs:keyref element", icr);
                        result = false;
                    }
                    break;
            }


        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;


    }

    /**
     * Test whether this element declaration can be validly substituted by another element declaration.
     * This method is called only after the substitution graph has been checked for circularities.
     * @param other the potential masking declaration
     * @return null if the other declaration is valid in this substitution group, otherwise the reason why not
     * @throws MissingComponentException if the components of the substitution group have not been resolved
     */

    String isValidlySubstitutable(ElementDecl other) throws MissingComponentException {
        // check block of the substituted element
        final int block = other.getBlock();
        // A declaration always substitutes for itself, even when its own block includes
        // substitution.
        if (this == other) {
            return null;
        }
        // Bit 0x10 of the candidate's block blocks substitution outright, whatever derivation is
        // involved.
        if ((block & 0x10) != 0) {
            return "substitution has been blocked";
        }
        boolean found = false;
        LinkedList<ElementDecl> unsearched = new LinkedList<ElementDecl>();
        unsearched.add(this);
        // Breadth-first walk over this declaration and all of its transitive heads, stopping once
        // other is queued. It ends only because the graph has been checked for cycles first, as
        // the method contract requires.
        while (!unsearched.isEmpty()) {
            if (unsearched.contains(other)) {
                found = true;
                break;
            }
            ElementDecl first = unsearched.pollFirst();
            unsearched.addAll(first.getSubstitutionGroupOwners());
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }

        // The derivation methods used on the path from this type up to other's type are OR-ed
        // together. The prohibited set starts as the candidate's block and gains the block of each
        // base type met on the way. For example, a single extension step gives 2; a block of 1
        // allows it, and a block of 2 rejects it.
        int actualDerivations = 0, prohibitedDerivations = block;
        SchemaType t = this.getType(), ot = other.getType();
        // A missing type is treated as anyType, so the upward walk still stops at the root.
        if (ot == null) {
            ot = AnyType.INSTANCE;
        }
        // The walk stops at anyType or at the first type that is the same as other's type.
        while (t != null && ((t != AnyType.INSTANCE) && !t.isSameType(ot))) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            prohibitedDerivations |= t.getBlock();
        }
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";

        }
        return null;
    }

    /**
     * Validate a simple-type value for an element
     *
     * @param type     the type against which the value is to be validated
     * @param property the property name (used for diagnostics)
     * @param compiler the schema compiler, used for error diagnostics only
     * @return true if the type is valid
     * @throws SchemaException in cases where the error is reported by throwing an exception
     */

    private boolean validateSimpleValue(SchemaType type, String property, SchemaCompiler compiler) throws SchemaException {
        SimpleType simpleType;
        // The value is checked against the simple type, against the simple content type, or as a
        // string for emptiable mixed content. Any other content model cannot carry a fixed or
        // default value.
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else if (((ComplexType)type).isSimpleContent()) {
            simpleType = ((ComplexType)type).getSimpleContentType();
        } else if (((ComplexType)type).isMixedContent()) {
            if (!((ComplexType)type).isEmptiable()) {
                compiler.error("An element with mixed content may have a " + property + " value only if its type is emptiable", this);
                return false;
            }
            simpleType = BuiltInAtomicType.STRING;
        } else {
            compiler.error("An element with a " + property + " value must have simple or mixed content", this);
            return false;
        }
        assert simpleType != null;
        // A source-level simple type must validate before its working type can be used.
        if (simpleType instanceof SimpleTypeDefinition) {
            boolean result = ((SimpleTypeDefinition)simpleType).validate(compiler);
            if (!result) {
                return false;
            }
            simpleType = ((SimpleTypeDefinition)simpleType).getWorkingType();
        }
        // Both the fixed and the default checks convert this one value constraint, using the
        // resolver saved by setNamespaceResolver.
        if (valueConstraint != null) {
            return valueConstraint.makeTypedValue(compiler, simpleType, getNamespaceResolver(), this);
        }
        return true;
    }

    /**
     * Do 3.3.6 (3) or 5.1 (5) checks for a substitution group
     *
     * @param compiler the compiler is used for error diagnostics only
     * @throws SchemaException in cases where the error is reported by throwing an exception
     */

    protected void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException {

        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head = (ElementDecl)PreparedSchema.validateReference(headRef, compiler, false);
                if (head == null) {
                    String err = "Element " + Err.wrap(headRef.getTargetComponentName().getDisplayName(), Err.ELEMENT) +
                            " is referenced as head of a substitution group for " + Err.wrap(getDisplayName()) +
                            ", but is not declared in the schema";
                    // Reported as a warning rather than an error
                    compiler.warning(err, "SXSD1003", this);
                }
            }
            // The cycle check runs even when some heads are missing, because lookForCycles skips
            // unresolved heads.
            lookForCycles(new Stack<SchemaComponent>(), compiler);
        }
    }

    /**
     * Test whether the element declaration is the same as another one.
     * A global element declaration is the same as another global element
     * declaration if they both have the same name and type.
     *
     * @param other the other element declaration
     * @return true if the other can be considered to be the
     * same declaration
     */

    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) {
            return true;
        }
        if (getFingerprint() != other.getFingerprint()) {
            return false;
        }
        // Requires setGeneratedId to have been called on this declaration.
        if (!generatedId.equals(other.generatedId)) {
            return false;
        }
        if (getBlock() != other.getBlock()) {
            return false;
        }
        if (getSubstitutionGroupExclusions() != other.getSubstitutionGroupExclusions()) {
            return false;
        }
        // Types are compared only when both sides have a reference. Any anonymous type counts as
        // matching any other anonymous type, and a missing reference on either side counts as a
        // match.
        if (typeReference != null && other.typeReference != null) {
            if (typeReference.isAnonymousType()) {
                return other.typeReference.isAnonymousType();
            } else {
                return typeReference.getTargetFingerprint() == other.typeReference.getTargetFingerprint();
            }
        }
        return true;
    }

    /**
     * Determine whether the type table of this element declaration is the same as another one
     * (as required for building a type-dispatch matrix).
     *
     * @param other the other element declaration
     * @return true if the two element declarations have the same type table
     */

    public boolean hasSameTypeTable(ElementDecl other) throws MissingComponentException {
        if (isSameDeclaration(other)) {
            return true;
        }
        // Two declarations without a type table always match.
        if (typeAlternatives == null && other.typeAlternatives == null) {
            return true;
        }
        if (typeAlternatives == null || other.typeAlternatives == null) {
            return false;
        }
        if (typeAlternatives.size() != other.typeAlternatives.size()) {
            return false;
        }
        // The declared types must match too, because the type table falls back to the declared
        // type.
        if (!getType().isSameType(other.getType())) {
            return false;
        }
        // Alternatives are compared by position, so the same entries in a different order do not
        // match.
        for (int i = 0; i < typeAlternatives.size(); i++) {
            TypeAlternative a0 = typeAlternatives.get(i);
            TypeAlternative a1 = other.typeAlternatives.get(i);
            XPathExpression c0 = a0.getCondition();
            XPathExpression c1 = a1.getCondition();
            // A missing condition, such as a final otherwise entry, matches only another missing
            // condition.
            if ((c0 == null) != (c1 == null)) {
                return false;
            }
            if ((c0 != null) && !(c0.getInternalExpression().isEqual(c1.getInternalExpression()))) {
                return false;
            }
            if (!(a0.getDefaultElementNamespace().equals(a1.getDefaultElementNamespace()))) {
                return false;
            }
            if (!(a0.getBaseURI().equals(a1.getBaseURI()))) {
                return false;
            }
            if (!a0.getSchemaType().isSameType(a1.getSchemaType())) {
                return false;
            }

            // Compare the namespace bindings in scope. We check that:
            // (*) the set of prefixes is the same
            // (*) each prefix maps to the same namespace

            Set<String> prefixes0 = new HashSet<String>();
            // Every prefix in a1's scope must also be bound in a0. Each of a0's prefixes must then
            // map to the same URI in both.
            Iterator<String> it = a0.getNamespaceContext().iteratePrefixes();
            while (it.hasNext()) {
                prefixes0.add(it.next());
            }
            Iterator<String> it1 = a1.getNamespaceContext().iteratePrefixes();
            while (it1.hasNext()) {
                String prefix = it1.next();
                if (!prefixes0.contains(prefix)) {
                    return false;
                }
            }
            for (String p : prefixes0) {
                if (!a0.getNamespaceContext().getURIForPrefix(p, false).equals(
                        a1.getNamespaceContext().getURIForPrefix(p, false))) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Get a string representation (essentially for diagnostics) of this object
     *
     * @return the element name
     */
    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    /**
     * Serialize the schema component as XML in Saxon's internal schema document format "SEF".
     * @param serializer the schema model serializer
     * @throws XPathException if things go wrong
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // An empty namespace is written as no attribute.
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        if (!isGlobal()) {
            if (getContainingComplexType() != null) {
                serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
            }
          }
        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm().toString());
        }
        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");
        // The bits become words in a fixed order. For example, 3 gives "extension restriction".
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
                ex = ex + (ex.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        // The order is always extension, restriction, substitution. For example, 0x13 gives all
        // three words.
        if (block != 0) {
            String dis = "";
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
                dis = dis + (dis.isEmpty() ? "" : " ") + "restriction";
            }
            if ((block & 0x10) != 0) {
                dis = dis +(dis.isEmpty() ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("abstract", isAbstractDecl ? "true" : "false");
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
                serializer.emitAttribute("ref", serializer.getId(headRef.getTarget(), false));
                serializer.endElement();
            }
        }
        if (hasTypeAlternatives()) {
            for (TypeAlternative alt : getTypeAlternatives()) {
                alt.serialize(serializer);
            }
        }
        for (IdentityConstraintReference icr : getIdentityConstraints()) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(icr.getTarget(), false));
            serializer.endElement();
        }

        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }

        serializer.endElement();
    }

    /**
     * These constant values are shared by every accessor call instead of being rebuilt each time.
     */
    private static final StringValue SV_ELEMENT_DECLARATION = new StringValue(Latin1.of("Element Declaration"));
    private static final StringValue SV_TYPE_TABLE = new StringValue(Latin1.of("Type Table"));
    private static final StringValue SV_SCOPE = new StringValue(Latin1.of("Scope"));
    private static final StringValue SV_GLOBAL = new StringValue(Latin1.of("global"));
    private static final StringValue SV_LOCAL = new StringValue(Latin1.of("local"));
    private static final StringValue SV_EXTENSION = new StringValue(Latin1.of("extension"));
    private static final StringValue SV_RESTRICTION = new StringValue(Latin1.of("restriction"));
    private static final StringValue SV_SUBSTITUTION = new StringValue(Latin1.of("substitution"));

    @Override
    public FunctionItem getComponentAsFunction() {
        // Captured so the "implementation" entry can expose this declaration itself.
        ElementDecl thisDecl = this;
        return accessorFunction(
                arg -> {
                // The key is the string value of the first argument item. Unknown keys yield an
                // empty sequence.
                String key = arg.head().getStringValue();
                switch (key) {
                    case "class":
                        return SV_ELEMENT_DECLARATION;
                    case "implementation":
                        return new ObjectValue<>(thisDecl);
                    case "name":
                        return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                    case "target namespace":
                        return new AnyURIValue(getTargetNamespace().toUnicodeString());
                    case "type definition":
                        return getType().getComponentAsFunction();
                    case "type table":
                        if (hasTypeAlternatives()) {
                            return accessorFunction(arg1 -> {
                                String key1 = arg1.head().getStringValue();
                                switch (key1) {
                                    case "class":
                                        return SV_TYPE_TABLE;
                                    case "alternatives":
                                        List<Item> list = new ArrayList<>();
                                        for (TypeAlternative ta : getTypeAlternatives()) {
                                            list.add(ta.getComponentAsFunction());
                                        }
                                        return SequenceExtent.makeSequenceExtent(list);
                                    case "default type definition":
                                        // The last entry is taken as the default type, which
                                        // relies on the table ending with its otherwise entry.
                                        return typeAlternatives.get(typeAlternatives.size() - 1).getComponentAsFunction();
                                }
                                return EmptySequence.INSTANCE;
                            });
                        } else {
                            return EmptySequence.INSTANCE;
                        }
                    case "scope":
                        return accessorFunction(arg2 -> {
                            String key1 = arg2.head().getStringValue();
                            switch (key1) {
                                case "class":
                                    return SV_SCOPE;
                                case "variety":
                                    return isGlobal() ? SV_GLOBAL : SV_LOCAL;
                                // A global declaration has no parent. A containing complex type
                                // takes precedence over a containing model group.
                                case "parent":
                                    if (isGlobal()) {
                                        return EmptySequence.INSTANCE;
                                    } else if (getContainingComplexType() != null) {
                                        return getContainingComplexType().getComponentAsFunction();
                                    } else if (getContainingModelGroup() != null) {
                                        return getContainingModelGroup().getComponentAsFunction();
                                    } else {
                                        return EmptySequence.INSTANCE;
                                    }
                            }
                            return EmptySequence.INSTANCE;
                        });
                    case "value constraint":
                        return getValueConstraintAsFunction(this);
                    case "nillable":
                        return BooleanValue.get(isNillable());
                    case "identity-constraint definitions":
                        List<Item> constraints = new ArrayList<>();
                        for (IdentityConstraintReference ic : getIdentityConstraints()) {
                            constraints.add(ic.getTarget().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(constraints);
                    case "substitution group affiliations":
                        List<Item> groups = new ArrayList<>();
                        for (ElementDecl decl : getSubstitutionGroupOwners()) {
                            groups.add(decl.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(groups);
                    case "substitution group exclusions":
                        List<AtomicValue> exclusions = new ArrayList<>();
                        if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_EXTENSION) != 0) {
                            exclusions.add(SV_EXTENSION);
                        }
                        if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                            exclusions.add(SV_RESTRICTION);
                        }
                        // This returns an array, which is empty when no bits are set.
                        return new AtomicArray(exclusions);
                    case "disallowed substitutions":
                        List<AtomicValue> exclusions2 = new ArrayList<>();
                        if ((getBlock() & SchemaType.DERIVATION_EXTENSION) != 0) {
                            exclusions2.add(SV_EXTENSION);
                        }
                        if ((getBlock() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                            exclusions2.add(SV_RESTRICTION);
                        }
                        // Only the block property can carry the substitution bit, 0x10.
                        if ((getBlock() & 0x10) != 0) {
                            exclusions2.add(SV_SUBSTITUTION);
                        }
                        return new AtomicArray(exclusions2);
                    case "abstract":
                        return BooleanValue.get(isAbstract());

                }
                return EmptySequence.INSTANCE;
            });
    }



    /**
     * Test whether two components are apparently equal. This compares names rather than references;
     * it also ignores details that cannot be perceived externally via the XPath schema component
     * model accessors
     *
     * @param other the component to be compared with this one
     * @return true if the components are apparently equal
     */

    public boolean apparentlyEquals(Object other) {
        if (other instanceof ElementDecl) {
            ElementDecl e2 = (ElementDecl)other;
            if (this == other) {
                return true;
            } else {
                // The fixed value is compared only when this declaration has one. If it has none,
                // other's fixed value is ignored, so the test is not symmetric. Default values are
                // never compared.
                return getFingerprint() == e2.getFingerprint() &&
                        PreparedSchema.apparentlyEqual(getType(), e2.getType()) &&
                        getBlock() == e2.getBlock() &&
                        getSubstitutionGroupExclusions() == e2.getSubstitutionGroupExclusions() &&
                        (getFixedValueLexicalForm() == null ||
                                getFixedValueLexicalForm().equals(e2.getFixedValueLexicalForm())
                        );
            }

        } else {
            return false;
        }
    }

    /**
     * Return a hash code for this element declaration.
     * This is the fingerprint of the element name
     *
     * @return a hash code. This will be the fingerprint
     */

    @Override
    public int hashCode() {
        // Declarations with the same element name always hash alike, in line with the fingerprint
        // comparisons above.
        return getFingerprint();
    }

}

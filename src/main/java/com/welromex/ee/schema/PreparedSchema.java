package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.AttributeInheritor;
import com.welromex.ee.validate.ConstraintChecker;
import com.welromex.ee.validate.ContentValidator;
import com.welromex.ee.validate.EntityValidator;
import com.welromex.ee.validate.IdValidator;
import com.welromex.ee.validate.SchemaAttributeType;
import com.welromex.ee.validate.SchemaElementType;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ee.validate.XSIAttributeHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.type.gnode.GNodeType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * A PreparedSchema represents the schema information that remains available for use at run-time: specifically,
 * the information needed during a validation episode
 */
public class PreparedSchema implements Schema, NotationSet {

    /**
     * These are the status values used by getNamespaceStatus. NAMESPACE_UNKNOWN is never stored;
     * it is the default for an absent namespace.
     */
    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;

    private final EnterpriseConfiguration config;
    private int xsdVersion;           // 10 or 11
    /**
     * This field is not final, because addTargetNamespaces replaces it with a copy when it is
     * empty. Each list holds the system ids recorded for that namespace.
     */
    private Map<NamespaceUri, List<String>> targetNamespaces = new HashMap<>();
    /**
     * This holds system ids only and backs includesSchemaLocation.
     */
    private final Set<String> schemaLocations = new HashSet<>();
    private final HashMap<NamespaceUri, Integer> namespaceStatus = new HashMap<>();

    private Map<StructuredQName, AttributeDecl> attributesByName = null;
    private IntHashMap<AttributeDecl> attributesByFingerprint = null;
    private Map<StructuredQName, AttributeGroupDecl> attributeGroups = null;
    private Map<StructuredQName, ModelGroupDefinition> groups = null;
    private Map<StructuredQName, SchemaType> typesByName = null;
    private Map<StructuredQName, SchemaType> anonymousTypesByName = null;
    private Map<StructuredQName, ElementDecl> elementsByName;
    private IntHashMap<ElementDecl> elementsByFingerprint;
    /**
     * These are identity maps keyed on component objects, not names, so two distinct declarations
     * with equal names are separate keys.
     */
    private final IdentityHashMap<ElementDecl, Set<ElementDecl>> substitutionGroups = new IdentityHashMap<>();
    private final IdentityHashMap<UserComplexType, CompiledComplexType> compiledComplexTypes = new IdentityHashMap<>();
    private final IdentityHashMap<UserDefinedType, Set<UserComplexType>> typeExtensions = new IdentityHashMap<>();
    private Map<StructuredQName, IdentityConstraint> identityConstraints;
    private Map<StructuredQName, Notation> notations;
    private final NamePool namePool;

    /**
     * This is null until the first addComponent and is set back to null at the end of validate.
     * Being transient, it is left out of Java serialization.
     */
    private transient ArrayList<UserSchemaComponent> components; // list of components merged in to this schema, yet to be validated etc
    /**
     * This is created on first registration; null means there are no extensions of built-in types.
     */
    private IntHashMap<Set<UserComplexType>> extensionsOfBuiltInTypes;

    // Parameter declarations (saxon:param), indexed by parameter name

    private final HashMap<StructuredQName, GlobalParam> params;

    // The id of the licence under which this schema was created
    private int localLicenseId = -1;

    // A string uniquely identifying this compiled schema, if set
    private String uuid;


    /**
     * Construct an empty PreparedSchema
     *
     * @param config the Saxon configuration used to build this schema, and any other schemas to which it will be merged
     */

    public PreparedSchema(EnterpriseConfiguration config) {
        // Notations and identity constraints are left null and created on first use, while the
        // other maps always exist.
        namePool = config.getNamePool();
        this.config = config;
        // The version starts from the configuration's value, and setXsdVersion may change it
        // during compilation.
        xsdVersion = config.getXsdVersion();
        attributesByName = new HashMap<>(10);
        attributesByFingerprint = new IntHashMap<>(10);
        attributeGroups = new HashMap<>(20);
        groups = new HashMap<>(20);
        typesByName = new HashMap<>(100);
        elementsByName = new HashMap<>(100);
        elementsByFingerprint = new IntHashMap<>(100);
        anonymousTypesByName = new HashMap<>(100);
        params = new HashMap<>(10);
    }

    /**
     * Get the Configuration (Saxon term for processor instance) used to create this schema
     *
     * @return the EnterpriseConfiguration used when creating the schema
     */

    @Override
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set the version of the XSD specification (1.0 or 1.1) that applies to this schema. This method will typically
     * be called during schema compilation
     *
     * @param version set to {@link Configuration#XSD10} or {@link Configuration#XSD11}
     */

    public void setXsdVersion(int version) {
        // Any value other than XSD10 or XSD11 throws without changing the version.
        if (version == Configuration.XSD10 || version == Configuration.XSD11) {
            xsdVersion = version;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the version of the XSD specification (1.0 or 1.1) that applies to this schema
     * @return 10 or 11
     */

    public int getXsdVersion() {
        return xsdVersion;
    }

    /**
     * Set the id of the software license that allowed the software user to create
     * this schema.
     */

    public void setLocalLicenseId(int id) {
        localLicenseId = id;

    }

    /**
     * Get the id of the software license that allowed the software user to create
     * this schema.
     */

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    /**
     * Set the UUID of this compiled schema.
     * @param uuid the string uniquely identifying this compiled schema
     */

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Get the UUID (universally-unique identifier) of this compiled schema, if any.
     * @return the UUID, or null if not set
     */

    public String getUuid() {
        return uuid;
    }

    /**
     * Add a schema component that will be visited during validation of the schema (a "fixup")
     */

    public void addComponent(/*@NotNull*/ UserSchemaComponent obj) {
        // The list is created on first use; validate sets it back to null when done.
        if (components == null) {
            components = new ArrayList<>(20);
        }
        components.add(obj);
    }

    /**
     * Process all the components in the list, attempting to resolve all component references.
     * "Fixing up" a component reference means replacing the reference by a direct reference to the component itself.
     *
     * @param compiler a SchemaCompiler that is used to hold schema metadata during the compilation process
     * @throws SchemaException if any errors are detected
     */

    private void fixupComponentReferences(/*@NotNull*/ SchemaCompiler compiler)
            throws SchemaException {
        int errors = 0;
        if (components != null) {
            // Every component is visited even after a failure, so all unresolved references are
            // reported before the single exception at the end.
            for (UserSchemaComponent component : components) {
                try {
                    boolean b = component.fixup(compiler);
                    // A false result from fixup counts as an error only when dangling references
                    // are not allowed; otherwise it is passed over here.
                    if (!b && !compiler.isAllowDanglingReferences()) {
                        errors++;
                        compiler.getErrorReporter().report(
                                new XmlProcessingException(new SchemaException("Unresolved reference from " + component))
                        );
                    }
                } catch (SchemaException err) {
                    errors++;
                    compiler.getErrorReporter().report(new XmlProcessingException(err));
                }
            }
            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    /**
     * Create a schema element test representing an element name/type pair in this schema
     * @param fp the fingerprint of the name of the element required
     * @return a schema element type corresponding to this element name
     * @throws SchemaException if there is no global element declaration with this name
     */
    @Override
    public GNodeType makeSchemaElementTest(int fp) throws SchemaException {
        // The lookup covers only global declarations, keyed by fingerprint.
        ElementDecl decl = getElementDecl(fp);
        if (decl == null) {
            throw new SchemaException("No element declaration found for the required element name");
        }
        return new SchemaElementType(this, decl);
    }

    /**
     * Create a schema attribute test for an attribute name/type pair in this schema
     * @param fp  the fingerprint of the name of the attribute required
     * @return a schema attribute type corresponding to this attribute name
     * @throws SchemaException if there is no global attribute declaration with this name
     */

    @Override
    public GNodeType makeSchemaAttributeTest(int fp) throws SchemaException {
        AttributeDecl decl = getAttributeDecl(fp);
        if (decl == null) {
            throw new SchemaException("No attribute declaration found for the required attribute name");
        }
        return new SchemaAttributeType(this, decl);
    }

    //////////////////////// ATTRIBUTE DECLARATIONS ////////////////////

    /**
     * Get the global attribute declaration with a specified qualified name
     *
     * @param name the name of the global attribute declaration
     * @return the attribute declaration object if one has been declared with this name, else null.
     */
    @Override
    public AttributeDecl getAttributeDecl(StructuredQName name) {
        return attributesByName.get(name);
    }

    /**
     * Get the global attribute declaration with a specified fingerprint
     * @param fingerprint the fingerprint of the attribute name
     * @return the attribute declaration if found, else null
     */
    @Override
    public AttributeDecl getAttributeDecl(int fingerprint) {
        return attributesByFingerprint.get(fingerprint);
    }

    /**
     * Get an iterator over the global attribute declarations.
     *
     * @return an iterable object that delivers AttributeDecl objects.
     */
    public Iterable<AttributeDecl> getAttributeDeclarations() {
        return attributesByName.values();
    }

    /**
     * Add an attribute declaration to the schema.
     * <p>The attribute declaration must previously have been validated and it must have an attribute name.</p>
     *
     * @param attribute the attribute declaration. This replaces any existing attribute declaration
     *                  with the same name
     */
    public void addAttributeDecl(/*@NotNull*/ AttributeDecl attribute) {

        // Unlike types, groups and element declarations, attribute declarations ignore
        // redefinition level: the last one added under a name always wins. The fingerprint map and
        // the pending list change only when a different object is stored.
        AttributeDecl oldDecl = attributesByName.put(attribute.getComponentName(), attribute);
        if (oldDecl != attribute) {
            attributesByFingerprint.put(attribute.getFingerprint(), attribute);
            addComponent(attribute);
        }
    }

    /**
     * Get the declaration of a named attribute group
     *
     * @param name the name of the requested attribute group
     * @return the Schema's AttributeGroupDecl for the named attribute group.
     * or null if it cannot be found.
     */

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    /**
     * Get all the attribute group definitions
     * @return an iterable over the attribute group definitions
     */
    public Iterable<AttributeGroupDecl> getAllAttributeGroups() {
        return attributeGroups.values();
    }

    /**
     * Add a named attribute group to the schema. This method should only be called
     * during the final phase of schema construction, after all schema components
     * have been validated.
     *
     * @param attributeGroup the attribute group to be added to the schema. This is added only if no
     *                       attribute group with this name already exists, or if the existing declaration
     *                       had a lower or equal redefinition level (from &lt;xs:redefine>)
     */
    public void addAttributeGroup(/*@NotNull*/ AttributeGroupDecl attributeGroup) {

        // A strictly higher redefinition level on the existing group keeps it, while at an equal
        // level the new group replaces it. Element declarations and types differ: for them, an
        // equal level keeps the existing one.
        AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getAttributeGroupName());
        if (existing != null) {
            // check for conflicting attribute group declarations
            if (existing.getRedefinitionLevel() > attributeGroup.getRedefinitionLevel()) {
                // retain the existing definition
                return;
            }
        }
        attributeGroups.put(attributeGroup.getAttributeGroupName(), attributeGroup);
        // Re-adding the same object does not queue it twice. A replaced group stays in the pending
        // list if it was already queued.
        if (existing != attributeGroup) {
            addComponent(attributeGroup);
        }
    }

    //////////////////////// MODEL GROUP DECLARATIONS ////////////////////

    /**
     * Get the model group with a given name, if it exists in the schema.
     *
     * @param name the name of the required group
     * @return the named group, if it exists, or null if not.
     */
    public ModelGroupDefinition getGroup(StructuredQName name) {
        return groups.get(name);
    }

    /**
     * Get all the model group definitions in the schema
     * @return an iterable over the model group definitions
     */
    public Iterable<ModelGroupDefinition> getAllModelGroups() {
        return groups.values();
    }

    /**
     * Add a named model group to the schema.
     *
     * @param group the new group. This group will be added to the schema only if no group
     *              with this name exists, or if the existing group had a lower or equal redefinition level
     *              (as set by &lt;xs:redefine>)
     */
    public void addGroup(/*@NotNull*/ ModelGroupDefinition group) {
        // As with attribute groups, an equal redefinition level lets the new group replace the
        // existing one.
        ModelGroupDefinition existing = groups.get(group.getModelGroupName());
        if (existing != null) {
            // check the group is not already defined
            if (existing.getRedefinitionLevel() > group.getRedefinitionLevel()) {
                // retain the existing definition
                return;
            }
        }

        groups.put(group.getModelGroupName(), group);
        if (existing != group) {
            addComponent(group);
        }
    }

    //////////////////////// TYPE DECLARATIONS ////////////////////

    /**
     * Get the named type (simple or complex) with a given name.
     *
     * @param name the name of the type required
     * @return the schema type with this name, or null if there is none.
     */

    @Override
    /*@Nullable*/ public SchemaType getSchemaType(StructuredQName name) {
        // Built-in types take precedence for names in the XML Schema namespace. A name there that
        // is not built in still falls through to the user-defined types.
        if (name.hasURI(NamespaceUri.SCHEMA)) {
            SchemaType type = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (type != null) {
                return type;
            }
        }
        return typesByName.get(name);
    }

    /**
     * Get the simple type with a given name, if it exists in the schema.
     * This may be a built-in type
     *
     * @param name the name of the required type
     * @return the schema type with this name if it exists and is a simple type, or null if not
     */

    /*@Nullable*/ public SimpleType getSimpleType(StructuredQName name) {
        SchemaType t = getSchemaType(name);
        if (t instanceof SimpleType) {
            return (SimpleType) t;
        } else {
            return null;
        }
    }

    public CompiledComplexType getCompiledComplexType(UserComplexType type) {
        return compiledComplexTypes.get(type);
    }

    public Iterable<CompiledComplexType> getCompiledComplexTypes() {
        return compiledComplexTypes.values();
    }

    public Iterable<SchemaType> getAllNamedTypes() {
        return typesByName.values();
    }

    public Iterable<SchemaType> getAllAnonymousTypes() {
        return anonymousTypesByName.values();
    }

    /**
     * Add a named type to the schema.
     *
     * @param type the type to be added. This type will be added to the schema only if no type with the
     *             same name already exists, or if the existing type was defined in an &lt;xs:redefine>
     *             declaration with a lower redefinition level
     */

    public void addType(/*@NotNull*/ SchemaType type) {
        SchemaType existing = typesByName.get(type.getStructuredQName());
        // An equal redefinition level keeps the existing type, so the first of two same-level
        // definitions wins. Only UserSchemaComponent types are queued for fixup and validation.
        if (existing == null || existing.getRedefinitionLevel() < type.getRedefinitionLevel()) {
            typesByName.put(type.getStructuredQName(), type);
            if (existing != type && (type instanceof UserSchemaComponent)) {
                addComponent((UserSchemaComponent) type);
            }
        }
    }

    /**
     * Add an anonymous type to the schema. This method should only be called during
     * the final phase of schema construction, after all schema components have
     * been validated.
     *
     * @param type the type to be added. This replaces any existing anonymous type with the same name.
     */

    public void addAnonymousType(/*@NotNull*/ SchemaType type) {
        // Anonymous types are never queued here, and the last one added under a name wins.
        anonymousTypesByName.put(type.getStructuredQName(), type);
    }

    /**
     * Get a named or anonymous type definition
     *
     * @param name the name of the required type
     * @return the corresponding type, if it is available, or null otherwise
     */

    public SchemaType getType(StructuredQName name) {
        // A named type, including a built-in one, shadows an anonymous type with the same name.
        SchemaType type = getSchemaType(name);
        if (type == null) {
            type = anonymousTypesByName.get(name);
        }
        return type;
    }

    //////////////////////////////////////// COMPLEX TYPE EXTENSIONS /////////////////////////////////

    /**
     * Get the set of extensions of a specified type.
     *
     * @param type the type in question.
     * @return the set of complex types registered as extensions of the supplied type; an empty
     * set if there are none
     */

    public Set<UserComplexType> getExtensionsOfType(SchemaType type) {
        // User-defined bases are looked up by object identity; any other type is looked up by
        // fingerprint among the extensions of built-in types. When extensions exist, the stored
        // set itself is returned, so changing it changes this schema.
        if (type instanceof UserDefinedType) {
            Set<UserComplexType> types = typeExtensions.get((UserDefinedType) type);
            if (types == null) {
                // Collections.emptySet() is immutable, so callers must not add to the result when
                // there are no extensions.
                return Collections.emptySet();
            } else {
                return types;
            }
        } else {
            return getExtensionsOfBuiltInType(type.getFingerprint());
        }
    }

    /**
     * Register a complex type as being an extension of a built-in type.
     */

    public void registerExtensionOfBuiltInType(int fp, UserComplexType extension) {
        if (extensionsOfBuiltInTypes == null) {
            extensionsOfBuiltInTypes = new IntHashMap<>(20);
        }
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            set = new HashSet<>(4);
            extensionsOfBuiltInTypes.put(fp, set);
        }
        set.add(extension);
    }

    public void registerExtensionOfUserDefinedType(/*@NotNull*/ UserDefinedType baseType, UserComplexType extension) {
        Set<UserComplexType> set = typeExtensions.computeIfAbsent(baseType, k -> new HashSet<>(4));
        set.add(extension);
    }

    /**
     * Get the set of extensions of a given built-in type
     *
     * @param fp the fingerprint of the built-in type
     * @return a set of UserComplexType objects
     */

    public Set<UserComplexType> getExtensionsOfBuiltInType(int fp) {
        if (extensionsOfBuiltInTypes == null) {
            return Collections.emptySet();
        }
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            return Collections.emptySet();
        } else {
            return set;
        }
    }


    //////////////////////  ELEMENT DECLARATIONS ////////////////////////////////

    /**
     * Add a global element declaration to the schema. This method should only
     * be used during the final phase of schema construction
     *
     * @param elementDecl the element declaration. It is added only if no element declaration with this
     *                    name exists, or if the existing one has a lower redefinition level
     */

    public void addElementDecl(/*@NotNull*/ ElementDecl elementDecl) {
        // At an equal redefinition level the existing declaration is kept, so the first
        // declaration added wins.
        ElementDecl existing = elementsByName.get(elementDecl.getComponentName());
        if (existing != null) {
            // check for conflicting element declarations
            if (existing.getRedefinitionLevel() >= elementDecl.getRedefinitionLevel()) {
                // retain the existing declaration
                return;
            }
        }
        // The name and fingerprint maps are updated together so both lookups agree.
        elementsByName.put(elementDecl.getComponentName(), elementDecl);
        elementsByFingerprint.put(elementDecl.getFingerprint(), elementDecl);
        if (existing != elementDecl) {
            addComponent(elementDecl);
        }
    }

    /**
     * Get the global element declaration with a given name, if known. Returns null
     * if no element with this name has been declared.
     *
     * @param name the qualified name of the element declaration required
     * @return the element declaration, if available, or null otherwise
     */

    @Override
    public ElementDecl getElementDecl(StructuredQName name) {
        return elementsByName.get(name);
    }

    /**
     * Get the element declaration corresponding to a given element name. Return null if not found.
     *
     * @param fp The fingerprint of the element name
     * @return the ElementDecl object, or null if not found.
     */
    @Override
    public ElementDecl getElementDecl(int fp) {
        return elementsByFingerprint.get(fp);
    }



    /////////// Substitution Groups

    /**
     * Get the members of the substitution group of a given element declaration.
     *
     * @param owner the declaration of the head element of the substitution group
     * @return the set of element declarations registered as members of the substitution group;
     * an empty set if there are none
     */

    /*@NotNull*/
    public synchronized Set<ElementDecl> getSubstitutionGroupMembers(/*@NotNull*/ ElementDecl owner) {
        // For a head with no members, a new unregistered HashSet is returned, so adding to it
        // registers nothing. For a head with members, the stored set itself is returned.
        Set<ElementDecl> members = substitutionGroups.get(owner);
        if (members == null) {
            return new HashSet<>();
        } else {
            return members;
        }
    }

    /**
     * Register an element as a member of the substitution group of a given element declaration.
     *
     * @param owner  the declaration of the head element
     * @param member the member element to be registered in the head element's substitution group
     */

    public synchronized void addSubstitutionGroupMember(/*@NotNull*/ ElementDecl owner, /*@NotNull*/ ElementDecl member) {
        Set<ElementDecl> members = substitutionGroups.get(owner);
        if (members == null) {
            members = new HashSet<>();
            substitutionGroups.put(owner, members);
        }
        members.add(member);
    }

    /**
     * Set the members of the substitution group of a given element declaration.
     *
     * @param owner   the declaration of the head element
     * @param members the members of the substitution group headed by this element,
     *                represented as a set of ElementDecl objects
     */

    public synchronized void setSubstitutionGroupMembers(/*@NotNull*/ ElementDecl owner, /*@NotNull*/ Set<ElementDecl> members) {
        // The caller's set is stored as given, so later addSubstitutionGroupMember calls for this
        // head add to that same set.
        substitutionGroups.put(owner, members);
    }

    /**
     * Get an iterator over the global element declarations.
     *
     * @return an iterable object that delivers the ElementDecl objects corresponding to all the
     * xs:element declarations in the schema.
     */

    public Iterable<ElementDecl> getElementDeclarations() {
        return elementsByName.values();
    }

    ////////////////////////////////

    /**
     * Add a global notation declaration to the schema. This method should only
     * be used during the final phase of schema construction
     *
     * @param notation the notation declaration. This replaces any existing notation with this name.
     */

    public void addNotation(/*@NotNull*/ Notation notation) {
        // The map is created lazily; getNotation, getAllNotations and isDeclaredNotation all treat
        // a null map as empty.
        if (notations == null) {
            notations = new HashMap<>(20);
        }
        // The last notation added under a name wins, and only a new object is queued for
        // validation.
        Notation oldNotation = notations.put(notation.getNotationName(), notation);
        if (oldNotation != notation) {
            addComponent(notation);
        }

    }

    /**
     * Get a Notation by name
     *
     * @param notationName the name of the notation (expanded QName)
     * @return the notation with the given name, if there is one
     */

    /*@Nullable*/
    public Notation getNotation(/*@NotNull*/ StructuredQName notationName) {
        if (notations == null) {
            return null;
        }
        return notations.get(notationName);
    }

    /**
     * Get all the notations
     *
     * @return an iterable object that delivers all the notations in the schema
     */

    /*@Nullable*/
    public Iterable<Notation> getAllNotations() {
        if (notations == null) {
            return Collections.emptyList();
        }
        return notations.values();
    }

    public void addIdentityConstraint(/*@NotNull*/ IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new HashMap<>(20);
        }
        // The last constraint added under a name wins, and only a new object is queued for
        // validation.
        IdentityConstraint oldConstraint = identityConstraints.put(constraint.getConstraintName(), constraint);
        if (oldConstraint != constraint) {
            addComponent(constraint);
        }
    }

    /**
     * Get an IdentityConstraint by name
     *
     * @param name the name of the identity constraint (expanded QName)
     * @return the identity constraint with the given name, if there is one, or null otherwise.
     */

    /*@Nullable*/
    public IdentityConstraint getIdentityConstraint(/*@NotNull*/ StructuredQName name) {
        if (identityConstraints == null) {
            return null;
        }
        return identityConstraints.get(name);
    }

    /**
     * Get all the identity constraints
     *
     * @return an iterable object that delivers all the identity constraints
     */

    public Iterable<IdentityConstraint> getIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.emptyList();
        }
        return identityConstraints.values();
    }



    //////////////////////////////////

    /**
     * Get the set of target namespaces of schema documents included in this compiled schema
     * @return the complete set of namespaces as an iterable
     */

    public Iterable<NamespaceUri> getTargetNamespaces() {
        return targetNamespaces.keySet();
    }

    /**
     * Ask whether a given namespace is a target namespace of a schema document included in this compiled schema
     * @param target the namespace in question
     * @return true if the namespace is included
     */

    @Override
    public boolean includesTargetNamespace(NamespaceUri target) {
        return targetNamespaces.containsKey(target);
    }

    /**
     * This returns the live map, not a copy; addTargetNamespaces on another schema reads it during
     * merging.
     */
    public Map<NamespaceUri, List<String>> getTargetNamespaceMap() {
        return targetNamespaces;
    }

    /**
     * Add a schema document to the set of schema documents used in the construction of this PreparedSchema
     * @param targetNamespace the target namespace of the schema document
     * @param location the system identifier of the schema document
     */

    public void addSchemaDocument(NamespaceUri targetNamespace, String location) {
        // add system id to the map indexed by target namespace
        List<String> existing = targetNamespaces.get(targetNamespace);
        // A location already listed for the namespace is appended again. Only schemaLocations,
        // being a set, ignores repeats.
        if (existing == null) {
            existing = new ArrayList<>();
            existing.add(location);
            targetNamespaces.put(targetNamespace, existing);
        } else {
            existing.add(location);
        }
        // add system id to the list to avoid reprocessing the same document twice
        schemaLocations.add(location);
    }

    /**
     * Add a schema document to the set of schema documents used in the construction of this PreparedSchema,
     * without recording its target namespace.
     * @param location the system identifier of the schema document
     */

    public void addSchemaDocument(String location) {
        // add system id to the list to avoid reprocessing the same document twice
        schemaLocations.add(location);
    }

    /**
     * Add a built-in namespace to the set of target namespaces, with no schema document locations
     * @param namespace the namespace to be added
     */

    public void addBuiltInNamespace(NamespaceUri namespace) {
        // The namespace is recorded with no locations, so includesTargetNamespace reports it
        // without any schema document behind it.
        List<String> emptyList = new ArrayList<>();
        targetNamespaces.put(namespace, emptyList);
    }

    /**
     * Determine whether a schema document with a particular system id is included
     * in this schema.
     * @param location the system identifier of the required schema document
     * @return true if the schema document has been used to create this PreparedSchema
     */

    public boolean includesSchemaLocation(String location) {
        return schemaLocations.contains(location);
    }

    ////////////////////////////////

    /**
     * Get the NamePool used for all the names in this Schema
     *
     * @return the NamePool. This is the same master name pool used throughout
     * the Configuration.
     */

    public NamePool getNamePool() {
        return namePool;
    }

    ///////////

    /**
     * Define a global parameter
     *
     * @param param the variable declared by saxon:param to be added to the schema
     * @throws SchemaException if a different parameter with this name has already been declared
     */

    public void addGlobalParam(/*@NotNull*/ GlobalParam param) throws SchemaException {
        // The map is updated before the check, so on a clash the new param has already replaced
        // the old one when the exception is thrown. Re-adding the same object does not count as a
        // clash.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null && prev != param) {
            throw new SchemaException("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    /**
     * Get the global param with a given name
     *
     * @param name the name of the global param (as a StructuredQName)
     * @return the global param if known, or null otherwise.
     */

    /*@Nullable*/
    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * Get all the global params in this schema
     *
     * @return a collection of all the GlobalParam objects defined in this schema
     */

    public /*@NotNull*/ Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }

    /**
     * Merge this PreparedSchema into another
     *
     * @param destination the destination PrepareSchema. This will be updated to add any
     *                    components defined in this schema
     * @param compiler    the SchemaCompiler object used to report conflicts
     * @throws SchemaException if conflicts are detected when combining the two schemas
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {

        // First check whether any components are duplicated
        Set<Object> duplicates = checkConsistency(destination, compiler);

        // Then copy all the components into the destination Schema.
        copyWithoutChecking(destination, duplicates);
    }

    private void addTargetNamespaces(Map<NamespaceUri, List<String>> map) {
        // When this schema has no namespaces yet, the source map is copied, but the location lists
        // inside it remain the same list objects as the source's. Otherwise locations are merged
        // per namespace without repeats, and a namespace new to this schema takes the source's
        // list object directly.
        if (targetNamespaces.isEmpty()) {
            targetNamespaces = new HashMap<>(map);
        } else {
            for (Map.Entry<NamespaceUri, List<String>> entry : map.entrySet()) {
                if (targetNamespaces.containsKey(entry.getKey())) {
                    List<String> existingLocations = targetNamespaces.get(entry.getKey());
                    for (String newLocation : entry.getValue()) {
                        if (!existingLocations.contains(newLocation)) {
                            existingLocations.add(newLocation);
                        }
                    }
                } else {
                    targetNamespaces.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Copy all the components in this PreparedSchema to another PreparedSchema, without consistency checking.
     * A check has already been made that there are no clashes.
     *
     * @param destination the schema to which components are to be added
     * @param duplicates  definitions that appear identically in the two schemas
     */


    private void copyWithoutChecking(PreparedSchema destination, Set<Object> duplicates) {
        // This is called only after checkConsistency has passed. From here on, the add methods'
        // redefinition-level rules decide which of two same-named components survives.
        destination.addTargetNamespaces(getTargetNamespaceMap());
        for (StructuredQName fp : typesByName.keySet()) {
            SchemaType type = typesByName.get(fp);
            destination.addType(type);
        }

        for (SchemaType schemaType : anonymousTypesByName.values()) {
            // Every anonymous type is expected to be a UserDefinedType; any other type here would
            // throw ClassCastException.
            UserDefinedType type = (UserDefinedType) schemaType;
            destination.addAnonymousType(type);
        }

        for (ElementDecl el : elementsByName.values()) {
            // The lookup is by fingerprint, so a destination declaration with the same name is
            // kept and this one is not added.
            ElementDecl other = destination.getElementDecl(el.getFingerprint());
            if (other == null) {
                destination.addElementDecl(el);
                other = el;
            }
            // Members are attached to the declaration the destination actually holds. That is its
            // own declaration when one with the same fingerprint was already present, so
            // substitution groups from both schemas accumulate on a single head.
            for (ElementDecl member : getSubstitutionGroupMembers(el)) {
                destination.addSubstitutionGroupMember(other, member);
            }

        }

        for (AttributeDecl at : attributesByName.values()) {
            destination.addAttributeDecl(at);
        }
        for (ModelGroupDefinition mg : groups.values()) {
            destination.addGroup(mg);
        }

        for (AttributeGroupDecl ag : attributeGroups.values()) {
            destination.addAttributeGroup(ag);
        }
        if (notations != null) {
            for (Notation n : notations.values()) {
                destination.addNotation(n);
            }
        }

        if (identityConstraints != null) {
            for (IdentityConstraint ic : identityConstraints.values()) {
                destination.addIdentityConstraint(ic);
            }
        }

        // This snapshot of the destination's pending components is taken after the add calls
        // above, which have already queued every component object that is new to the destination.
        // The check stops those, and any component already pending there, from being queued a
        // second time. Membership uses the components' equals and hashCode.
        HashSet<UserSchemaComponent> destinationComponents = new HashSet<>();
        if (destination.components != null) {
            destinationComponents.addAll(destination.components);
        }
        if (components != null) {
            for (UserSchemaComponent comp : components) {
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }

        // The compiled forms of the complex types go with them, for validation against the destination
        destination.compiledComplexTypes.putAll(compiledComplexTypes);

        // Extensions are registered under the same built-in fingerprint in the destination, and
        // the sets are merged rather than replaced.
        if (extensionsOfBuiltInTypes != null) {
            for (IntIterator ii = extensionsOfBuiltInTypes.keyIterator(); ii.hasNext(); ) {
                int fp = ii.next();
                Set<UserComplexType> types = getExtensionsOfBuiltInType(fp);
                for (UserComplexType type : types) {
                    destination.registerExtensionOfBuiltInType(fp, type);
                }
            }
        }
        // Keys are the base type objects themselves, so extensions attach to this schema's base
        // type object even if the destination holds a different object under that name.
        for (Map.Entry<UserDefinedType, Set<UserComplexType>> entry : typeExtensions.entrySet()) {
            for (UserComplexType uct : entry.getValue()) {
                destination.registerExtensionOfUserDefinedType(entry.getKey(), uct);
            }
        }

        for (GlobalParam param : params.values()) {
            try {
                destination.addGlobalParam(param);
            } catch (SchemaException err) {
                throw new IllegalStateException(err); // can't happen, we've already checked
            }
        }
    }

    /**
     * Check for duplicate component definitions in the two schemas
     * @param destination the destination for components
     * @param compiler the compiler to use
     * @return the components that are defined identically in both schemas
     * @throws SchemaException in the event of a failure
     */


    private Set<Object> checkConsistency(PreparedSchema destination, SchemaCompiler compiler)
            throws SchemaException {
        // Every kind is checked before failing, so one merge reports all its conflicts; the single
        // exception comes at the end. Nothing has been copied when it is thrown.
        boolean conflicts = false;
        HashSet<Object> duplicates = new HashSet<>();
        for (StructuredQName fp : typesByName.keySet()) {
            SchemaType type = typesByName.get(fp);
            SchemaType existing = destination.getSchemaType(fp);
            // The same object in both schemas is never a conflict. Only definitions at the same
            // redefinition level are compared; at different levels, addType's level rule decides
            // later which one survives.
            if (existing != null && existing != type) {
                if (type.getRedefinitionLevel() == existing.getRedefinitionLevel()) {
                    if (type.isSameType(existing)) {
                        duplicates.add(type);
                    } else {
                        String loc = "";
                        if (existing instanceof SourceLocator) {
                            loc = existingLocation((SourceLocator) existing);
                        }
                        compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                                       type instanceof Location ? (Location) type : null);
                        conflicts = true;
                    }
                }
            }
        }

        for (SchemaType schemaType : anonymousTypesByName.values()) {
            UserDefinedType type = (UserDefinedType) schemaType;
            // Anonymous types are checked against the destination's named types through
            // getSchemaType. The destination's anonymous types are not consulted.
            SchemaType existing = destination.getSchemaType(type.getTypeName());
            if (existing != null && existing != type) {
                if (type.isSameType(existing)) {
                    duplicates.add(type);
                } else {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = existingLocation((SourceLocator) existing);
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
                    conflicts = true;
                }
            }
        }

        for (ElementDecl decl : elementsByName.values()) {
            ElementDecl existing = destination.getElementDecl(decl.getComponentName());
            // Element and attribute declarations are compared without regard to redefinition
            // level.
            if (existing != null && existing != decl) {
                if (decl.isSameDeclaration(existing)) {
                    duplicates.add(decl);
                } else {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + loc, decl);
                    conflicts = true;
                }
            }
        }

        for (AttributeDecl decl : attributesByName.values()) {
            AttributeDecl existing = destination.getAttributeDecl(decl.getComponentName());
            if (existing != null && existing != decl) {
                if (existing.isSameDeclaration(decl)) {
                    duplicates.add(decl);
                } else {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
                    conflicts = true;
                }
            }
        }

        for (ModelGroupDefinition decl : groups.values()) {
            ModelGroupDefinition existing = destination.getGroup(decl.getModelGroupName());
            if (existing != null && existing != decl) {
                if (existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
                    if (existing.isSameGroup(decl)) {
                        duplicates.add(decl);
                    } else {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                    }
                }
            }
        }

        for (AttributeGroupDecl decl : attributeGroups.values()) {
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getAttributeGroupName());
            if (existing != null && existing != decl) {
                if (existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
                    if (existing.isSameDeclaration(decl)) {
                        duplicates.add(decl);
                    } else {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate attribute group declaration " +
                                               Err.wrap(decl.getDisplayName()) + loc, decl);
                        conflicts = true;
                    }
                }
            }
        }

        if (notations != null) {
            for (Notation decl : notations.values()) {
                Notation existing = destination.getNotation(decl.getNotationName());
                if (existing != null && existing != decl) {
                    if (decl.isSameDeclaration(existing)) {
                        duplicates.add(decl);
                    } else {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                    }
                }
            }
        }

        if (identityConstraints != null) {
            for (IdentityConstraint decl : identityConstraints.values()) {
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getConstraintName());
                if (existing != null && existing != decl) {
                    if (existing.isSameDeclaration(decl)) {
                        duplicates.add(decl);
                    } else {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                    }
                }
            }
        }

        for (GlobalParam param : params.values()) {
            // Any param of the same name already in the destination is a conflict, even the same
            // object. Unlike other components, identical declarations get no allowance here.
            if (destination.getGlobalParam(param.getVariableQName()) != null) {
                compiler.error("Duplicate saxon:param declaration " + param.getVariableQName().getEQName(), param);
                conflicts = true;
            }
        }

        if (conflicts) {
            throw new SchemaException("Conflicts found when merging two schemas");
        }
        return duplicates;
    }

    private String existingLocation(SourceLocator existing) {
        String loc;
        // A line number below 1 means no source line is recorded for the existing component, so
        // the message mentions only that it was imported.
        if (existing.getLineNumber() < 1) {
            loc = " - previously defined in imported component";
        } else {
            loc = " - previously defined on line " + existing.getLineNumber() + " of " + existing.getSystemId();
        }
        return loc;
    }

    /**
     * Validate the component definitions in this PreparedSchema. This is done after
     * all components have been imported from the source schema documents
     *
     * @param compiler the SchemaCompiler holding information about the set of schema
     *                 documents being processed (used for messages)
     * @return true if all components are valid
     * @throws SchemaException if the components are invalid according to the
     *                         XSD Schema rules for Schemas
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // This is set first so that fixup and validation below see this schema as the compiler's
        // prepared schema.
        compiler.setPreparedSchema(this);
        boolean result = true;

        // First resolve all references to schema components (e.g. references to named types
        // or element declarations, or to base types or substitution group heads).

        fixupComponentReferences(compiler);

        // This runs only after fixupComponentReferences has returned without throwing, so
        // references to substitution group heads have already been resolved.
        for (ElementDecl elementDecl : elementsByName.values()) {
            elementDecl.fixupSubstitutionGroup(compiler);
        }

        if (components != null) {

            // User-defined types are validated first, in order of decreasing depth;
            // all other components follow.
            // Comparing Java classes in this comparator with instanceof isn't great style,
            // but this won't be executed very often!
            components.sort((a, b) -> {
                // Deeper user-defined types sort first; for example, depths 1, 3, 2 are visited as
                // 3, 2, 1. All other components compare equal to each other, and List.sort is
                // stable, so they keep their insertion order after all the types.
                if (a instanceof UserDefinedType) {
                    if (b instanceof UserDefinedType) {
                        return -Integer.compare(((UserDefinedType) a).getDepth(), ((UserDefinedType) b).getDepth());
                    } else {
                        return -1;
                    }
                } else if (b instanceof UserDefinedType) {
                    return 1;
                } else {
                    return 0;
                }
            });

            // Now validate each top-level construct

            for (UserSchemaComponent s : components) {
                // Using &= keeps validation going after a failure, so every component reports its
                // errors. Once result is false, however, later simple type definitions no longer
                // replace their entry in typesByName with the working type.
                result &= s.validate(compiler);
                if (result && s instanceof SimpleTypeDefinition) {
                    UserSimpleType st = ((SimpleTypeDefinition) s).getWorkingType();
                    // The working type replaces whatever was registered under this name, so
                    // lookups after validation see the validated simple type.
                    typesByName.put(st.getTypeName(), st);
                }
            }
        }

        // Complex types are compiled whether or not the components validated. compileComplexType
        // caches per type object, so a type reached twice is compiled only once.
        for (SchemaType uct : typesByName.values()) {
            if (uct instanceof UserComplexType) {
                compileComplexType(compiler, (UserComplexType) uct);
            }
        }

        for (SchemaType uct : anonymousTypesByName.values()) {
            if (uct instanceof UserComplexType) {
                compileComplexType(compiler, (UserComplexType) uct);
            }
        }

        // Identity constraints are type-checked only when every component validated.
        if (result) {
            compiler.typeCheckIdentityConstraints();
        }


        // Discard the list of components when construction is complete, as it will no longer be needed
        components = null;
        return result;
    }

    /**
     * Validate a component reference, attempting to resolve it if it has not already been resolved.
     * An unresolved reference is reported as an error, or as a warning if dangling references are
     * allowed and the reference is not fatal.
     *
     * @param ref      the component reference
     * @param compiler the compiler containing details of what to check
     * @param fatal    true if an unresolved reference must be reported as an error
     * @return the target component referenced, or null if the reference is dangling or unresolved
     * @throws SchemaException if the reference is invalid
     */

    /*@Nullable*/
    public static SchemaComponent validateReference(/*@NotNull*/ ComponentReference ref, /*@NotNull*/ SchemaCompiler compiler, boolean fatal)
            throws SchemaException {
        // A reference that is not dangling and not yet resolved gets one more resolution attempt
        // before it is reported.
        if (ref.isDangling()) {
            // Dangling references have no target to check
            return null;
        }
        ref.tryToResolve(compiler, fatal);
        if (ref.isResolved()) {
            return ref.getTarget();
        }
        String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());

        String reason = "has not been declared";
        // Names in the XML Schema namespace get a different reason in the message.
        if (ref.getTargetComponentName().hasURI(NamespaceUri.SCHEMA)) {
            reason = "is not defined in the XML Schema namespace";
        }

        String message = "The " + componentType + ' '
                + Err.wrap(ref.getTargetComponentName().getDisplayName()) + " is referenced, but " + reason;

        // Nothing is reported when the compiler declines to report this missing component.
        // Otherwise it is an error when fatal is set or dangling references are disallowed, and
        // warning SXSD1007 when they are allowed.
        if (compiler.reportMissingComponent(componentType, ref.getTargetComponentName())) {
            if (fatal || !compiler.isAllowDanglingReferences()) {
                compiler.error(message, ref);
            } else {
                compiler.warning(message, "SXSD1007", ref);
            }
        }

        // Null is returned for every unresolved reference, whether it was reported as an error, as
        // a warning or not at all.
        return null;
    }

    /**
     * Compare this compiled schema (considered as the base schema) with another
     * {@code PreparedSchema} (the addendum schema), to determine whether {@code other} contains
     * any components that are incompatible with components in the base schema. Incompatible
     * components are reported as errors. If {@code other} contains
     * components of the same name that are identical (apparently equivalent), this is ignored.
     *
     * @param other the compiled schema to be checked for compatibility with this one.
     * @return true if the schemas are identical; false if they are logically different but not
     * inconsistent. If there are inconsistencies, an exception is thrown.
     * @throws SchemaException if there are inconsistencies between the base and addendum schemas
     */

    public boolean compareWith(PreparedSchema other) throws SchemaException {
        boolean allSame = true;
        PreparedSchema ps1 = this;
        PreparedSchema ps2 = other;
        // Schemas with the same non-null UUID are taken as identical without comparing any
        // components.
        if (ps1.getUuid() != null && ps2.getUuid() != null && ps1.getUuid().equals(ps2.getUuid())) {
            return true;
        }
        // This is skipped when neither schema has element declarations. Disjoint name sets make
        // the result false, and overlapping names must have apparently equal declarations or an
        // exception is thrown. For example, {a, b} against {b, c} gives false if the two b
        // declarations match, and throws if they do not.
        if (ps1.elementsByFingerprint.size() != 0 || ps2.elementsByFingerprint.size() != 0) {
            if (ps1.elementsByFingerprint.keySet().intersects(ps2.elementsByFingerprint.keySet())) {
                if (!ps1.elementsByFingerprint.keySet().equals(ps2.elementsByFingerprint.keySet())) {
                    allSame = false;
                }
                for (IntIterator overlap = ps1.elementsByFingerprint.keySet()
                        .intersect(ps2.elementsByFingerprint.keySet()).iterator();
                     overlap.hasNext(); ) {
                    int fp = overlap.next();
                    if (!ps1.elementsByFingerprint.get(fp).apparentlyEquals(ps2.elementsByFingerprint.get(fp))) {
                        ps1.elementsByFingerprint.get(fp).apparentlyEquals(ps2.elementsByFingerprint.get(fp));
                        throw new SchemaException("Two schemas have element declarations with the same name ("
                                + namePool.getEQName(fp) + ") but different definitions");
                    }
                }
            } else {
                allSame = false;

            }
        }
        // The same rules as for elements apply here to attribute declarations.
        if (ps1.attributesByFingerprint.size() != 0 || ps2.attributesByFingerprint.size() != 0) {
            if (ps1.attributesByFingerprint.keySet().intersects(ps2.attributesByFingerprint.keySet())) {
                if (!ps1.attributesByFingerprint.keySet().equals(ps2.attributesByFingerprint.keySet())) {
                    allSame = false;
                }
                for (IntIterator overlap = ps1.attributesByFingerprint.keySet()
                        .intersect(ps2.attributesByFingerprint.keySet()).iterator(); overlap.hasNext(); ) {
                    int fp = overlap.next();
                    if (!ps1.attributesByFingerprint.get(fp).apparentlyEquals(ps2.attributesByFingerprint.get(fp))) {
                        throw new SchemaException("Two schemas have attribute declarations with the same name ("
                                + namePool.getEQName(fp) + ") but different definitions");
                    }
                }
            } else {
                allSame = false;

            }
        }
        // Types are matched by name. A clash throws, and a type in this schema that is missing
        // from the other makes the result false.
        for (Map.Entry<StructuredQName, SchemaType> type : ps1.typesByName.entrySet()) {
            SchemaType t1 = type.getValue();
            SchemaType t2 = ps2.typesByName.get(type.getKey());
            if (t2 != null) {
                if (!apparentlyEqual(t1, t2)) {
                    throw new SchemaException("Two schemas have conflicting type definitions with the same name ("
                            + type.getKey().getEQName() + ")");
                }
            } else {
                allSame = false;
            }
        }
        return allSame;
    }

    /**
     * Merge two PreparedSchemas, returning a new PreparedSchema holding components from both.
     *
     * @param ps1 one of the two schemas to merge
     * @param ps2 the other of the two schemas to merge
     * @return a PreparedSchema containing the components from both schemas
     * @throws SchemaException if there is a conflict between the two schemas, e.g. the same
     *                         name is present in both but defined differently
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2)
            throws SchemaException {
        // Fingerprints are name-pool codes, so fingerprint-keyed maps from two configurations
        // could not be combined; hence the same configuration is required.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
        }
        NamePool pool = ps1.config.getNamePool();
        // The result takes its XSD version from the configuration, not from either input.
        PreparedSchema result = new PreparedSchema(ps1.config);
        // Each map kind is combined separately. The first clash found throws, and no result is
        // returned.
        result.attributesByName = combine(ps1.attributesByName, ps2.attributesByName, "Attribute declaration");
        result.attributesByFingerprint
                = combine(ps1.attributesByFingerprint, ps2.attributesByFingerprint, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, "Model group");
        result.typesByName = combine(ps1.typesByName, ps2.typesByName, "Type");
        result.anonymousTypesByName = combine(ps1.anonymousTypesByName, ps2.anonymousTypesByName, "Anonymous type");
        result.elementsByName = combine(ps1.elementsByName, ps2.elementsByName, "Element declaration");
        result.elementsByFingerprint = combine(ps1.elementsByFingerprint, ps2.elementsByFingerprint, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, "Identity constraint");

        // The combined list of components yet to be validated may contain duplicates
        if (ps1.components != null || ps2.components != null) {
            result.components =
                    new ArrayList<>((ps1.components == null ? 0 : ps1.components.size()) +
                                            (ps2.components == null ? 0 : ps2.components.size()));

            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }
        // Locations from ps2 are added to the lists taken from ps1.
        result.addTargetNamespaces(ps1.targetNamespaces);
        result.addTargetNamespaces(ps2.targetNamespaces);

        return result;
    }

    /**
     * Helper method used while merging two PreparedSchemas. Ensures that the components in the two
     * maps that are to be merged don't define identical names, and creates a combined map holding both.
     *
     * @param m1   the first map
     * @param m2   the second map
     * @param kind the kind of component being merged (used in error messages)
     * @param <T>  the kind of component being merged
     * @return a new map combining the entries in the two argument maps.
     * @throws SchemaException if a component with the same name appears in both maps (with the
     *                         exception that an identical reference to the same component is allowed)
     */

    /*@Nullable*/
    private static <T extends SchemaComponent>
    Map<StructuredQName, T> combine(/*@Nullable*/ Map<StructuredQName, T> m1,
                                    /*@Nullable*/ Map<StructuredQName, T> m2,
                                    String kind) throws SchemaException {
        // A null map yields the other map itself, not a copy, so the result may share it with an
        // input. Two null maps give null.
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        HashMap<StructuredQName, T> result = new HashMap<>(m1.size() + m2.size());

        for (StructuredQName k1 : m1.keySet()) {
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            // Two different objects under one name clash only when identify gives different
            // strings. Equal strings, such as the same line and system id, are treated as one
            // component.
            if (v2 != null && v2 != v1) {
                String loc1 = identify(v1);
                String loc2 = identify(v2);
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + ' ' + k1.getDisplayName()
                                                      + " is defined in more than one schema document (" + loc1 + ", " + loc2 + ')');
                }
            }
            result.put(k1, v1);
        }
        // Entries from m2 are written last, so where both maps hold a name, m2's object is kept.
        for (StructuredQName k2 : m2.keySet()) {
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    /**
     * Components that are neither structures nor types are identified only by class name, so two
     * of the same class never clash in combine.
     */
    private static String identify(SchemaComponent component) {
        if (component instanceof SchemaStructure) {
            SchemaStructure ss = (SchemaStructure) component;
            return "line " + ss.getLineNumber() + " of " + ss.getSystemId();
        } else if (component instanceof SchemaType) {
            return ((SchemaType) component).getEQName();
        } else {
            return component.getClass().getName();
        }
    }

    /**
     * Helper method used while merging two PreparedSchemas. Ensures that the components in the two
     * maps that are to be merged don't define identical names, and creates a combined map holding both.
     *
     * @param m1   the first map
     * @param m2   the second map
     * @param pool the name pool used to display names in error messages
     * @param kind the kind of component being merged (used in error messages)
     * @param <T>  the kind of component being merged
     * @return a new map combining the entries in the two argument maps.
     * @throws SchemaException if a component with the same name appears in both maps (with the
     *                         exception that an identical reference to the same component is allowed)
     */

    /*@Nullable*/
    private static <T extends SchemaStructure> IntHashMap<T>
    combine(/*@Nullable*/ IntHashMap<T> m1, /*@Nullable*/ IntHashMap<T> m2, NamePool pool, String kind)
            throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        // This follows the same rules as the name-keyed version, with fingerprints as keys; the
        // name pool is used only to display names in messages.
        IntHashMap<T> result = new IntHashMap<>(m1.size() + m2.size());

        for (IntIterator i1 = m1.keyIterator(); i1.hasNext(); ) {
            int k1 = i1.next();
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                String loc1 = identify(v1);
                String loc2 = identify(v2);
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + ' ' + pool.getEQName(k1)
                                                      + " is defined in more than one schema document (" + loc1 + ", " + loc2 + ')');
                }
            }
            result.put(k1, v1);
        }
        for (IntIterator i2 = m2.keyIterator(); i2.hasNext(); ) {
            int k2 = i2.next();
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    // Implementation of NotationSet

    /**
     * Ask whether a notation with a given name is declared in this schema.
     *
     * @param uri    The namespace URI of the notation
     * @param local  The local name of the notation
     * @return true if the notation is declared in the schema, otherwise false
     */

    @Override
    public boolean isDeclaredNotation(NamespaceUri uri, String local) {
        return notations != null && notations.get(new StructuredQName("", uri, local)) != null;
    }

    ///////////////////////////////////////////////////////////////////

    /**
     * Add an expanded schema source to this PreparedSchema
     *
     * @param schemaSource  the Source of the schema document
     * @param errorReporter the error (invalidity) handler
     * @param compiler      the SchemaCompiler used to compile the Schema
     * @throws SchemaException for an invalid schema or an invalid source
     */

    public synchronized void addSchemaSource(Source schemaSource, ErrorReporter errorReporter, SchemaCompiler compiler)
            throws SchemaException {
        // The whole read and merge is synchronized on this schema, so concurrent additions are
        // applied one at a time.
        try {
            // Only a SAXSource carries a parser, so other source kinds are unaffected by this
            // feature.
            if (schemaSource instanceof SAXSource && config.getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
                // Discard the parser supplied with the source
                ((SAXSource) schemaSource).setXMLReader(null);
            }

            // A null reporter leaves the compiler's current reporter in place.
            if (errorReporter != null) {
                compiler.setErrorReporter(errorReporter);
            }

            // The documents read are recorded in this schema
            compiler.setPreparedSchema(this);
            SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, null);
            // A compiled schema component model is merged as it stands; only an ordinary schema
            // document goes through compiler.validate.
            if (schemadoc.isCompiledSchemaDocument()) {
                // A schema component model document is imported directly
                try {
                    importComponents(schemadoc.getDocument().getRootNode().asActiveSource());
                } catch (XPathException e) {
                    throw new SchemaException(e);
                }
            } else {
                PreparedSchema ps = compiler.validate(schemadoc);
                addSchema(ps);
                // addSchema has already marked the namespaces of ps; this also marks the
                // document's own target namespace.
                setNamespaceStatus(schemadoc.getTargetNamespace(), NAMESPACE_KNOWN);
            }
        } catch (UncheckedXPathException e) {
            // Failures escaping as unchecked exceptions are turned back into SchemaException. One
            // that already is a SchemaException is rethrown unchanged.
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException) xe;
            } else {
                throw new SchemaException(xe);
            }
        }
    }

    /**
     * Serialize this PreparedSchema as a schema component model
     *
     * @param out the Receiver to which the schema component model will be sent
     * @throws XPathException if any failure occurs
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serializeAsDocument();
    }

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(config);
            PreparedSchema schema = loader.load(source);
            // The loaded schema is merged through addSchema, so the licence and conflict checks
            // apply to it.
            addSchema(schema);

            // Every namespace of the loaded schema is marked known, so getNamespaceStatus reports
            // it as already seen.
            for (NamespaceUri ns : schema.getTargetNamespaces()) {
                setNamespaceStatus(ns, NAMESPACE_KNOWN);
            }

        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * The loaded schema is returned without being merged anywhere. Only the message of a
     * SchemaException is carried into the XPathException.
     */
    public static PreparedSchema importComponentsFrom(Source source, Configuration config)
            throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(config);
            return loader.load(source);
        } catch (SchemaException e) {
            throw new XPathException(e.getMessage());
        }
    }

    /**
     * Add a schema (by merging) to this PreparedSchema
     *
     * @param pschema the schema to be merged into this one
     * @throws SchemaException if conflicts are found between the two schemas
     */

    public synchronized void addSchema(/*@NotNull*/ PreparedSchema pschema) throws SchemaException {
        // The check uses the incoming schema's licence id and runs before anything is changed.
        config.checkLicensedFeature(1, "schema processing",
                                    pschema.getLocalLicenseId());
        if (pschema == this) {
            return;
        }
        // A SingleNamespaceSchema marks only its own target namespace, while any other schema
        // marks all of its target namespaces. This happens before copyTo, so the namespaces stay
        // marked known even if the copy throws.
        if (pschema instanceof SingleNamespaceSchema) {
            NamespaceUri targetNamespace = ((SingleNamespaceSchema) pschema).getTargetNamespace();
            setNamespaceStatus(targetNamespace, NAMESPACE_KNOWN);
        } else {
            for (NamespaceUri ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, NAMESPACE_KNOWN);
            }
        }

        // A fresh compiler is used only to report conflicts found while copying.
        pschema.copyTo(this, config.newSchemaCompiler());
        // The incoming schema's licence id replaces this schema's id.
        setLocalLicenseId(pschema.getLocalLicenseId());
    }

    /**
     * Determine whether a namespace from an imported schema has been seen before, to avoid loading a schema
     * document twice in the same compilation/validation episode
     * @param namespace the namespace in question
     * @return one of NAMESPACE_UNKNOWN, NAMESPACE_UNDER_CONSTRUCTION, NAMESPACE_KNOWN as defined above
     */

    public synchronized int getNamespaceStatus(NamespaceUri namespace) {
        // A namespace that was never set, or was reset to NAMESPACE_UNKNOWN, reads as
        // NAMESPACE_UNKNOWN.
        return namespaceStatus.getOrDefault(namespace, NAMESPACE_UNKNOWN);
    }

    /**
     * Set the status of a namespace
     * @param namespace the relevant namespace
     * @param status one of NAMESPACE_UNKNOWN, NAMESPACE_UNDER_CONSTRUCTION or NAMESPACE_KNOWN
     */

    public synchronized void setNamespaceStatus(NamespaceUri namespace, int status) {
        // Unknown is stored as absence, so the map holds only namespaces that are under
        // construction or known.
        if (status == NAMESPACE_UNKNOWN) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Get a {@link Receiver} which can be used to supply a stream of events
     * representing an input document for use when the document is to be validated
     *
     * @param receiver           The receiver to which events will
     *                           be sent after they have been validated.
     * @param systemId           the Document URI
     * @param validationOptions  options for validation
     * @param initiatingLocation the location of the construct that initiated validation, if any
     * @return a Receiver which can be used to supply the events of the document to be validated
     */

    @Override
    public Receiver getDocumentValidator(/*@NotNull*/ Receiver receiver,
                                         String systemId,
                                         /*@NotNull*/ ParseOptions validationOptions,
                                         /*@Nullable*/ Location initiatingLocation) {

        int validationMode = validationOptions.getSchemaValidationMode();
        SpaceStrippingRule stripRules = validationOptions.getSpaceStrippingRule();
        SchemaType schemaType = validationOptions.getTopLevelType();
        StructuredQName topLevelElementName = validationOptions.getTopLevelElement();
        ValidationParams params = validationOptions.getValidationParams();

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Validation happens only in strict or lax mode, or when a top-level type is given.
        // Otherwise, SKIP still gets a SkipValidator, and any other mode returns the receiver
        // unchanged.
        if (!(validationMode == Validation.STRICT ||
                validationMode == Validation.LAX ||
                schemaType != null)) {

            if (validationMode == Validation.SKIP) {
                SkipValidator skipValidator = new SkipValidator(receiver);
                ValidationContext vc = new ValidationContext(config.getConversionRules());
                skipValidator.setValidationContext(vc);
                skipValidator.setSystemId(systemId);
                return skipValidator;
            } else {
                return receiver; // no validation or type annotation requested
            }

        }

        Receiver destination = receiver;

        if (stripRules == null) {
            stripRules = config.getParseOptions().getSpaceStrippingRule();
        }

        // Only the ignorable-whitespace rule inserts a stripper; any other rule leaves the stream
        // as it is. The stripper sits downstream of validation, next to the final receiver.
        if (stripRules == IgnorableSpaceStrippingRule.INSTANCE) {
            destination = stripRules.makeStripper(destination);
        }

        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setInitiatingLocation(initiatingLocation);
        vc.setErrorLimit(validationOptions.getValidationErrorLimit());
        vc.setSchema(this);
        // A pipeline without a controller gets a new schema-aware one, so the validation context
        // always has a controller.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(config));
            pipe.getController().getExecutable().setSchemaAware(true);
        }
        vc.setController(pipe.getController());
        vc.setValidationParams(params);
        vc.setStatisticsRecipient(validationOptions.getValidationStatisticsRecipient());
        pipe.setComponent(ValidationContext.class.getName(), vc);

        if (validationOptions.isCheckEntityReferences()) {
            EntityValidator ev = new EntityValidator(destination);
            ev.setValidationContext(vc);
            destination = ev;
        }

        // This must come after setController, because the fallback reporter is taken from the
        // context's controller.
        allocateInvalidityHandler(validationOptions, vc);

        IdValidator idval = new IdValidator(destination);
        idval.setValidationContext(vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);

        // Events go both to the ID validator, which forwards them down the rest of the chain, and
        // to the constraint checker.
        destination = new TeeOutputter(idval, checker); // idval next after destination, then checker

        // Add an assertion tree builder if required
        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ValidationStack val = new ValidationStack(vc, destination, validationMode, schemaType);
        val.setPipelineConfiguration(pipe);
        vc.setConstraintChecker(checker);
        if (topLevelElementName != null) {
            val.setTopLevelElement(new FingerprintedQName(topLevelElementName.getPrefix(),
                                                          topLevelElementName.getNamespaceUri(),
                                                          topLevelElementName.getLocalPart()));
        }
        HostLanguage hostLanguage = pipe.getHostLanguage();
        // XSLT uses XTTE1540 when a type is given, XTTE1510 for strict mode and XTTE1515
        // otherwise. XQuery always uses XQDY0027, and schema validation sets no code. Other host
        // languages leave the context's code untouched.
        if (hostLanguage == HostLanguage.XSLT) {
            if (schemaType != null) {
                vc.setErrorCode("XTTE1540");
            } else if (validationMode == Validation.STRICT) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == HostLanguage.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
            vc.setErrorCode(null);
        }

        XSIAttributeHandler xsi = new XSIAttributeHandler(val); // cuts out any xsi attributes

        xsi.setSystemId(systemId);

        AttributeInheritor inheritor = new AttributeInheritor(xsi);
        vc.setAttributeInheritor(inheritor);
        xsi.setValidationContext(vc);
        PathMaintainer pathMaintainer = new PathMaintainer(inheritor);
        pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer);
        // Each stage wraps the previous destination, so stages built later see events first.
        // Events therefore flow through DocumentValidator, PathMaintainer, AttributeInheritor,
        // XSIAttributeHandler, ValidationStack and the optional AssertionTreeBuilder. They then
        // reach the tee, which feeds both the IdValidator chain (optional EntityValidator,
        // optional stripper, receiver) and the ConstraintChecker.
        DocumentValidator dv = new DocumentValidator(pathMaintainer,
                                                     hostLanguage == HostLanguage.XSLT ? "XTTE1550" : "XQDY0061");
        LocationCopier copier = new LocationCopier(true, systemId);
        pipe.setCopyInformee(CSharp.methodRef((Function<NodeInfo, Object>) copier::notifyElementNode));
        // Validation is started last, once every stage is connected to the context.
        vc.startValidation(systemId);
        return dv;
    }

    /**
     * Get a receiver that can be used as a destination for the event stream representing
     * an element node, to cause the element to be validated.
     *
     * @param receiver   The Receiver that is to receive the events after validation has occurred.
     * @param options    The validation options
     * @param initialLoc The location of the construct that initiated validation
     * @return a Receiver to which events representing an element node must be sent
     * @throws XPathException if a failure occurs
     */

    @Override
    public Receiver getElementValidator(Receiver receiver, ParseOptions options, Location initialLoc)
            throws XPathException {
        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName elemName = options.getTopLevelElement();

        // In skip mode a SkipValidator is inserted only when the receiver uses type annotations;
        // otherwise the events pass through untouched.
        if (validation == Validation.SKIP) {
            if (receiver.usesTypeAnnotations()) {
                return new SkipValidator(receiver);
            } else {
                return receiver;
            }
        }

        Receiver destination = receiver;
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Recovery is enabled when the configuration treats validation errors as warnings or the
        // options ask to continue after them.
        pipe.setRecoverFromValidationErrors(config.isValidationWarnings() ||
                options.isContinueAfterValidationErrors());

        // connect a ValidationContext to the pipeline that will hold all the state relating
        // to this validation episode.

        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setErrorLimit(options.getValidationErrorLimit());
        vc.setController(pipe.getController());
        vc.setValidationParams(options.getValidationParams());
        vc.setInitiatingLocation(initialLoc);
        vc.setSchema(this);

        allocateInvalidityHandler(options, vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);
        destination = new TeeOutputter(destination, checker);
        vc.setConstraintChecker(checker);

        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ContentValidator contentValidator = null;
        // BY_TYPE validates against the top-level type. Only the first failure reported while
        // making the validator is thrown.
        if (validation == Validation.BY_TYPE) {
            List<ValidationFailure> failures = new ArrayList<>(1);
            contentValidator = ContentValidator.makeValidatorForType(
                    null, schemaType, vc, destination, failures);
            if (!failures.isEmpty()) {
                throw failures.get(0).makeException();
            }
            assert contentValidator != null;
            contentValidator.setContainingElement(options.getTopLevelElement(), initialLoc);
            contentValidator.setValidationContext(vc);
        } else if (validation != Validation.PRESERVE) {
            if (elemName == null) {
                throw new IllegalArgumentException(
                        "When validating an element, either a type or an element name must be supplied");
            }
            ElementDecl decl = this.getElementDecl(elemName);
            // A declaration with type alternatives gets no initial validator here. An undeclared
            // name (null decl) still gets one from makeValidator, which receives the name and the
            // mode.
            if (decl == null || !decl.hasTypeAlternatives()) {
                List<ValidationFailure> failures = new ArrayList<>(1);
                contentValidator = ContentValidator.makeValidator(
                        decl, elemName, initialLoc, vc, schemaType, validation, pipe, destination, failures);
                if (!failures.isEmpty()) {
                    throw failures.get(0).makeException();
                }
            }
        }

        // The stack is always created in strict mode with no type. A requested type or element
        // takes effect only through the initial content validator.
        ValidationStack vs = new ValidationStack(vc, destination, Validation.STRICT, null);
        vs.setPipelineConfiguration(pipe);
        HostLanguage hostLanguage = pipe.getHostLanguage();
        // This is the same error-code choice as for documents, with BY_TYPE standing in for a
        // supplied type.
        if (hostLanguage == HostLanguage.XSLT) {
            if (validation == Validation.BY_TYPE) {
                vc.setErrorCode("XTTE1540");
            } else if (validation == Validation.STRICT) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == HostLanguage.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
            vc.setErrorCode(null);
        }
        if (contentValidator != null) {
            vs.setInitialValidator(contentValidator);
        }
        XSIAttributeHandler xsi = new XSIAttributeHandler(vs); // cuts out any xsi attributes
        AttributeInheritor inheritor = new AttributeInheritor(xsi);
        vc.setAttributeInheritor(inheritor);
        xsi.setValidationContext(vc);
        // Events enter at the attribute inheritor, which passes them to the xsi handler and then
        // to the stack. No DocumentValidator or PathMaintainer is added for a single element.
        destination = inheritor;

        // initialLoc must not be null here, since its system id starts the validation.
        vc.startValidation(initialLoc.getSystemId());
        return destination;
    }

    /**
     * Precedence runs from the options' invalidity handler to the options' error reporter, then
     * the controller's reporter, then a new reporter from the configuration. A reporter is wrapped
     * so that it acts as an invalidity handler.
     */
    private void allocateInvalidityHandler(ParseOptions validationOptions, ValidationContext vc) {
        if (validationOptions.getInvalidityHandler() == null) {
            ErrorReporter reporter = validationOptions.getErrorReporter();
            if (reporter == null) {
                Controller controller = vc.getController();
                if (controller != null) {
                    reporter = controller.getErrorReporter();
                } else {
                    reporter = config.makeErrorReporter();
                }
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
        } else {
            vc.setInvalidityHandler(validationOptions.getInvalidityHandler());
        }
    }

    private Receiver allocateAssertionTreeBuilder(Receiver destination, PipelineConfiguration pipe, ValidationContext vc) {
        // This depends on the configuration's XSD version, not on this schema's xsdVersion field.
        // Under XSD 1.0 the destination is returned unchanged.
        if (config.getXsdVersion() == Configuration.XSD11) {
            boolean retainComments =
                    config.getBooleanProperty(Feature.ASSERTIONS_CAN_SEE_COMMENTS);
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            vc.setAssertionTreeBuilder(atb);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }
        return destination;
    }

    /**
     * Validate a parentless attribute against its global attribute declaration.
     * If there is no global declaration, strict validation fails, and otherwise
     * the type is xs:untypedAtomic.
     *
     * @param attributeName      The attribute name
     * @param stringValue        The string value of the attribute
     * @param validationAction   How the attribute is to be validated (strict, lax, preserve-type)
     * @return the type annotation of the attribute
     */

    /*@NotNull*/

    @Override
    public SimpleType validateAttribute(/*@NotNull*/ StructuredQName attributeName,
                                        UnicodeString stringValue,
                                        int validationAction)
            throws ValidationException, MissingComponentException {
        AttributeDecl decl = getAttributeDecl(attributeName);
        if (decl == null) {
            // Only strict validation needs a global declaration; any other action with no
            // declaration yields xs:untypedAtomic.
            if (validationAction == Validation.STRICT) {
                ValidationFailure ve = new ValidationFailure(
                        "No global attribute declaration found for attribute " +
                                attributeName.getDisplayName());
                ve.setErrorCode("XTTE1512");
                throw ve.makeException();
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        } else {
            SimpleType type = decl.getSimpleType();
            // A parentless attribute has no element to supply in-scope namespaces, so
            // namespace-sensitive types are rejected. For the same reason, content is checked
            // against DummyNamespaceResolver.INSTANCE rather than real bindings.
            if (type.isNamespaceSensitive()) {
                ValidationFailure nsErr = new ValidationFailure(
                        "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
                nsErr.setSchemaType(type);
                nsErr.setErrorCode("XTTE1545");
                throw nsErr.makeException();
            }
            ValidationFailure contentErr = type.validateContent(
                    stringValue, DummyNamespaceResolver.INSTANCE, config.getConversionRules());
            if (contentErr != null) {
                contentErr.setSchemaType(type);
                // The error code follows the requested action: XTTE1510 for strict and XTTE1515
                // for anything else.
                contentErr.setErrorCode(validationAction == Validation.STRICT ? "XTTE1510" : "XTTE1515");
                throw contentErr.makeException();
            }
            return type;
        }
    }

    /**
     * Get the compiled form of a complex type, compiling it and building its validation
     * machinery if this has not already been done.
     *
     * @param compiler      the SchemaCompiler
     * @param complexType   the complex type
     * @return the CompiledComplexType
     */

    public CompiledComplexType compileComplexType(/*@NotNull*/ SchemaCompiler compiler, /*@NotNull*/ UserComplexType complexType)
            throws SchemaException {
        CompiledComplexType cct = getCompiledComplexType(complexType);
        if (cct != null) {
            return cct;
        }
        cct = new CompiledComplexType(this, complexType);
        // The entry is cached before buildValidationMachinery runs. A re-entrant call for the same
        // type during the build therefore returns this object instead of starting a second build.
        // If the build throws, the partly built entry stays in the cache.
        compiledComplexTypes.put(complexType, cct);
        cct.buildValidationMachinery(compiler, this);
        return cct;
    }

    /**
     * Get the compiled form of a complex type, creating it from a supplied finite state machine
     * if it does not already exist.
     *
     * @param complexType the complex type
     * @param fsm         the FiniteStateMachine to use
     * @return the CompiledComplexType
     */

    public CompiledComplexType rebuildComplexType(/*@NotNull*/ UserComplexType complexType, FiniteStateMachine fsm)
            throws SchemaException {

        // An existing compiled form wins, and in that case the supplied machine is ignored.
        CompiledComplexType cct = getCompiledComplexType(complexType);
        if (cct != null) {
            return cct;
        }
        // buildValidationMachinery is not called on this path; the supplied machine goes to the
        // constructor instead.
        cct = new CompiledComplexType(this, complexType, fsm);
        compiledComplexTypes.put(complexType, cct);
        return cct;
    }

    /**
     * Returns a boolean indicating whether two types are apparently equal
     */

    public static boolean apparentlyEqual(/*@NotNull*/ SchemaType t1, SchemaType t2) {
        if (t1 == t2) {
            return true;
        }
        // Types of different classes never match, so a simple type and a complex type with the
        // same name always conflict.
        if (t1.getClass() != t2.getClass()) {
            return false;
        }
        if (t1 instanceof UserSimpleType) {
            return ((UserSimpleType) t1).apparentlyEquals(t2);
        } else if (t1 instanceof UserComplexType) {
            return ((UserComplexType) t1).apparentlyEquals(t2);
        } else {
            // must be a built-in type
            return t1.getFingerprint() == t2.getFingerprint();
        }
    }


}

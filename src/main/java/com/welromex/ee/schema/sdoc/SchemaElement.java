package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;
import com.welromex.ee.schema.Wildcard;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * The base class for the elements of a schema document tree. Each element of a schema document is
 * built as an instance of a subclass (one for each kind of XSD element), created by the
 * {@link SchemaNodeFactory}. Processing of the tree happens in phases: first
 * {@link #processAllAttributes()} calls {@link #prepareAttributes()} on every element in document
 * order, then {@link #validateSubtree(SchemaCompiler)} calls {@link #validate(SchemaCompiler)}
 * on each element, validates its children, and finally calls {@link #postValidate(SchemaCompiler)},
 * which can use the components built by the children.
 */

public abstract class SchemaElement extends ElementImpl {

    /**
     * Counter used to give each anonymous type a name that is unique within the Java VM, so that
     * anonymous types from different schema documents never clash when schemas are combined.
     */
    private static final AtomicInteger anonymousTypeCounter = new AtomicInteger(0);

    private SchemaNodeFactory nodeFactory;

    /**
     * Set the node factory that created this element
     *
     * @param factory the factory
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.nodeFactory = factory;
    }

    /**
     * Get the node factory that created this element (and the rest of the schema document)
     *
     * @return the node factory
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return nodeFactory;
    }

    // -------------------------------------------------------------------------
    // Processing phases
    // -------------------------------------------------------------------------

    /**
     * Process the attributes of this element and of all its descendant schema elements, in
     * document order, so that a parent's attributes are always processed before those of its
     * children.
     *
     * @throws SchemaException if processing fails in a way that prevents further processing
     */

    public void processAllAttributes() throws SchemaException {
        prepareAttributes();
        for (NodeInfo child : children()) {
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).processAllAttributes();
            }
        }
    }

    /**
     * Process the attributes of this element. The default implementation allows only the id
     * attribute; subclasses that allow other attributes override it.
     *
     * @throws SchemaException if processing fails
     */

    protected void prepareAttributes() throws SchemaException {
        String[] allowed = {"id"};
        allowAttributes(attributes(), allowed);
        processId();
    }

    /**
     * Validate this element, then its children, and then perform the second level of validation
     * on this element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    /**
     * Validate the children of this element, in document order
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Validate this element, before its children are validated. The default implementation does
     * nothing.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * Second-level validation of this element, after its children have been validated. The
     * default implementation does nothing.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * Check the element children of this element against a finite state machine. The machine
     * starts in state 0; on each child, the fingerprint of the child is looked up in the terms of
     * the current state, and the corresponding target becomes the new state. A child with no
     * transition is reported, and the check then stops. At the end, the state reached must be a
     * final state as defined by {@link #isFinalState(int)}.
     *
     * @param stateTerms    for each state, the fingerprints of the children allowed in that state
     * @param stateTargets  for each state, the state reached on each of those children
     * @param ignoreForeign true if elements in namespaces other than the XSD namespace are to be
     *                      ignored. If false, they are reported as errors, with the exception of
     *                      extension elements in the extension namespace, which are always left to be checked by their
     *                      own element classes.
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets, boolean ignoreForeign) {
        int state = 0;
        for (NodeInfo child : children()) {
            if (child.getNodeKind() != Type.ELEMENT) {
                illegalElement(child);
                continue;
            }
            NamespaceUri uri = child.getNamespaceUri();
            if (!uri.equals(NamespaceUri.SCHEMA)) {
                if (!ignoreForeign && !uri.equals(NamespaceUri.SAXON)) {
                    illegalElement(child);
                }
                continue;
            }
            int fp = child.getFingerprint();
            int[] terms = stateTerms[state];
            int next = -1;
            for (int i = 0; i < terms.length; i++) {
                if (terms[i] == fp) {
                    next = stateTargets[state][i];
                    break;
                }
            }
            if (next < 0) {
                error("Element " + child.getDisplayName() + " is not allowed at this position within " +
                              getDisplayName());
                return;
            }
            state = next;
        }
        if (!isFinalState(state)) {
            error("The content of " + getDisplayName() + " is incomplete");
        }
    }

    /**
     * Ask whether a state of the finite state machine used by
     * {@link #checkContentModel(int[][], int[][], boolean)} is a final state. The default is that
     * every state is final.
     *
     * @param state the state number
     * @return true if the content may end in this state
     */

    protected boolean isFinalState(int state) {
        return true;
    }

    // -------------------------------------------------------------------------
    // Access to the schema document and the schema being built
    // -------------------------------------------------------------------------

    /**
     * Get the xs:schema element at the root of the schema document containing this element
     *
     * @return the containing xs:schema element (this element itself, for the xs:schema element)
     */

    public XSDSchemaElement getXSDSchemaElement() {
        NodeInfo node = this;
        while (node != null && !(node instanceof XSDSchemaElement)) {
            node = node.getParent();
        }
        return (XSDSchemaElement) node;
    }

    /**
     * Get the schema to which the components defined in this schema document are added
     *
     * @return the schema held by the containing xs:schema element
     */

    public PreparedSchema getSchema() {
        return getXSDSchemaElement().getSchema();
    }

    /**
     * Get the name pool
     *
     * @return the name pool of the configuration
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Ask whether this is a top-level element: a child of xs:schema, or of the xs:redefine or
     * xs:override elements that contain top-level components
     *
     * @return true if this is a top-level element
     */

    public boolean isTopLevel() {
        NodeInfo parent = getParent();
        return parent instanceof XSDSchemaElement || parent instanceof XSDRedefine || parent instanceof XSDOverride;
    }

    /**
     * Get the simple type definition of the containing xs:simpleType element. Used by xs:list,
     * xs:union and xs:restriction elements within an xs:simpleType.
     *
     * @return the simple type definition being built by the parent element
     * @throws SchemaException if the parent is not an xs:simpleType element
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeInfo parent = getParent();
        if (parent instanceof XSDSimpleType) {
            return ((XSDSimpleType) parent).getSimpleTypeDefinition();
        }
        throw new SchemaException("Element " + getDisplayName() + " must be within an xs:simpleType element", this);
    }

    /**
     * Allocate a name for an anonymous type. The name is in the namespace reserved for anonymous
     * types, and is unique within the Java VM.
     *
     * @return the name, with its fingerprint allocated in the name pool
     */

    public NodeName allocateAnonymousTypeCode() {
        String local = "_anon" + anonymousTypeCounter.incrementAndGet();
        return new FingerprintedQName(new StructuredQName("", NamespaceUri.ANONYMOUS, local), getNamePool());
    }

    // -------------------------------------------------------------------------
    // Processing of attribute values
    // -------------------------------------------------------------------------

    /**
     * Check that the attributes of this element are among those allowed. Attributes in no
     * namespace must be in the list; attributes in the XSD namespace are never allowed;
     * attributes in other namespaces are always allowed.
     *
     * @param atts    the attributes of this element
     * @param allowed the local names of the attributes allowed in no namespace
     */

    protected void allowAttributes(AttributeMap atts, String[] allowed) {
        for (AttributeInfo att : atts) {
            NodeName name = att.getNodeName();
            NamespaceUri uri = name.getNamespaceUri();
            if (uri.isEmpty()) {
                if (!Arrays.asList(allowed).contains(name.getLocalPart())) {
                    error("Attribute @" + name.getLocalPart() + " is not allowed on element " + getDisplayName());
                }
            } else if (uri.equals(NamespaceUri.SCHEMA)) {
                error("Attribute " + name.getDisplayName() + " is not allowed on element " + getDisplayName());
            }
        }
    }

    /**
     * Report an error if a required attribute is absent
     *
     * @param atts the attributes of this element
     * @param name the local name of the required attribute (in no namespace)
     */

    protected void requireAttribute(AttributeMap atts, String name) {
        if (atts.getValue(NamespaceUri.NULL, name) == null) {
            missingAttribute(name);
        }
    }

    /**
     * Check the id attribute, if present: it must be an NCName, and must be unique within the
     * schema document
     */

    protected void processId() {
        String id = getAttributeValue(NamespaceUri.NULL, "id");
        if (id != null) {
            id = id.trim();
            if (!NameChecker.isValidNCName(id)) {
                invalidAttributeValue("id", id, "Must be a valid NCName");
            } else if (nodeFactory != null && !nodeFactory.registerId(id)) {
                error("The id value '" + id + "' is used more than once in the schema document");
            }
        }
    }

    /**
     * Parse the value of a boolean attribute. An invalid value is reported, and treated as false.
     *
     * @param name  the attribute name, for diagnostics
     * @param value the attribute value
     * @return the boolean value
     */

    protected boolean parseBooleanAttribute(String name, String value) {
        switch (value.trim()) {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
                return false;
            default:
                invalidAttributeValue(name, value, "Must be a boolean");
                return false;
        }
    }

    /**
     * Parse the value of a final, block, finalDefault or blockDefault attribute. An invalid value is
     * reported, and treated as an empty list.
     *
     * @param name    the attribute name, for diagnostics
     * @param value   the attribute value: "#all" or a list of derivation method names
     * @param allowed the bit-significant set of derivation methods allowed in this attribute
     * @return the bit-significant set of derivation methods
     */

    protected int parseFinalOrBlock(String name, String value, int allowed) {
        try {
            return SchemaModelLoader.parseFinalOrBlock(name, value, allowed);
        } catch (SchemaException e) {
            error(e.getMessage());
            return 0;
        }
    }

    /**
     * Parse the minOccurs or maxOccurs attribute. The value "unbounded" is allowed only for
     * maxOccurs, and is returned as -1.
     *
     * @param name  the attribute name
     * @param value the attribute value
     * @return the number of occurrences, or -1 for unbounded, or -2 if the value is invalid
     */

    protected int parseOccurrence(String name, String value) {
        String v = value.trim();
        if (v.equals("unbounded") && name.equals("maxOccurs")) {
            return Particle.UNBOUNDED;
        }
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            if (v.matches("[0-9]+")) {
                // a valid xs:nonNegativeInteger too large for an int: treat it as unbounded
                return name.equals("maxOccurs") ? Particle.UNBOUNDED : Integer.MAX_VALUE;
            }
        }
        invalidAttributeValue(name, value, name.equals("maxOccurs") ?
                "Must be a non-negative integer or 'unbounded'" : "Must be a non-negative integer");
        return -2;
    }

    /**
     * Make a namespace resolver holding the namespaces in scope for this element
     *
     * @return the in-scope namespaces
     */

    public NamespaceResolver makeNamespaceContext() {
        return getAllNamespaces();
    }

    /**
     * Get the namespace URI bound to a prefix in the in-scope namespaces of this element
     *
     * @param prefix     the prefix, or "" for the default namespace
     * @param useDefault true if the default namespace is to be used for the empty prefix
     * @return the namespace URI; for the empty prefix with no default namespace declared, the
     * empty namespace. Null if a non-empty prefix is not declared.
     */

    public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return NamespaceUri.XML;
        }
        NamespaceUri uri = getAllNamespaces().getURIForPrefix(prefix, useDefault);
        if (uri == null && prefix.isEmpty()) {
            return NamespaceUri.NULL;
        }
        return uri;
    }

    /**
     * Get the name of a schema component from the lexical value of an attribute
     *
     * @param lexical the value of the attribute
     * @param mode    how the name is to be interpreted:
     *                0: a QName referring to a component, resolved using the in-scope namespaces
     *                (including the default namespace); its namespace must be the target
     *                namespace, the XSD or xsi namespace, or one that is imported;
     *                1: an NCName naming a component declared here, in the target namespace
     *                of this element (its own targetNamespace attribute, if present, or that
     *                of the schema document);
     *                2: an NCName naming a component declared here, in no namespace;
     *                3: as 0, but without checking that the namespace is imported
     * @return the name of the component
     * @throws SchemaException if the name is invalid
     */

    public StructuredQName getComponentName(String lexical, int mode) throws SchemaException {
        String name = lexical.trim();
        if (mode == 1 || mode == 2) {
            if (!NameChecker.isValidNCName(name)) {
                throw new SchemaException("The name '" + name + "' is not a valid NCName", this);
            }
            NamespaceUri uri = NamespaceUri.NULL;
            if (mode == 1) {
                String localTargetNamespace = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
                uri = localTargetNamespace != null && !isXSDSchemaElement()
                        ? NamespaceUri.of(localTargetNamespace)
                        : getXSDSchemaElement().getTargetNamespace();
            }
            return new StructuredQName("", uri, name);
        }
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        String local = name.substring(colon + 1);
        if ((colon >= 0 && !NameChecker.isValidNCName(prefix)) || !NameChecker.isValidNCName(local)) {
            throw new SchemaException("The name '" + name + "' is not a valid QName", this);
        }
        NamespaceUri uri = getURIForPrefix(prefix, true);
        if (uri == null) {
            throw new SchemaException("Namespace prefix '" + prefix + "' has not been declared", this);
        }
        XSDSchemaElement schemaElement = getXSDSchemaElement();
        if (uri.isEmpty() && schemaElement.isChameleon()) {
            // in a chameleon schema document, unqualified references are to the including namespace
            uri = schemaElement.getTargetNamespace();
        }
        // the built-in components of the XSD and xsi namespaces are available without an import
        if (mode == 0 && !uri.equals(schemaElement.getTargetNamespace()) && !uri.equals(NamespaceUri.SCHEMA)
                && !uri.equals(NamespaceUri.SCHEMA_INSTANCE) && !schemaElement.isImportedNamespace(uri)) {
            throw new SchemaException("The schema document does not import namespace " +
                    (uri.isEmpty() ? "(no namespace)" : "'" + uri + "'") +
                    ", so the name '" + name + "' cannot be used here", this);
        }
        return new StructuredQName(prefix, uri, local);
    }

    /**
     * Get the name of a schema component from the lexical value of an attribute, reporting an invalid
     * name as an error
     *
     * @param lexical the value of the attribute, or null if it is absent
     * @param mode    how the name is to be interpreted: see {@link #getComponentName(String, int)}
     * @return the name of the component, or xs:invalidName if the value is absent or invalid
     */

    protected StructuredQName getComponentNameOrInvalid(String lexical, int mode) {
        if (lexical != null) {
            try {
                return getComponentName(lexical, mode);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        return StandardNames.SQ_XS_INVALID_NAME;
    }

    private boolean isXSDSchemaElement() {
        return this instanceof XSDSchemaElement;
    }

    /**
     * Get the fingerprint of the name of a schema component from the lexical value of an attribute
     *
     * @param lexical the value of the attribute
     * @param mode    how the name is to be interpreted: see {@link #getComponentName(String, int)}
     * @return the fingerprint of the name in the name pool
     * @throws SchemaException if the name is invalid
     */

    public int getFingerprint(String lexical, int mode) throws SchemaException {
        StructuredQName name = getComponentName(lexical, mode);
        return getNamePool().allocateFingerprint(name.getNamespaceUri(), name.getLocalPart());
    }

    /**
     * Check that a type named in an attribute can be used in this role. Names in the XSD namespace
     * must identify a built-in type, and a complex type cannot be used where a simple type is
     * needed.
     *
     * @param fingerprint the fingerprint of the type name
     * @param lexical     the type name as written, for diagnostics
     * @param role        a description of the role of the type, for example "an attribute type"
     */

    protected void checkPermittedType(int fingerprint, String lexical, String role) {
        if (getNamePool().getURI(fingerprint).equals(NamespaceUri.SCHEMA)) {
            SchemaType type = BuiltInType.getSchemaType(fingerprint);
            if (type == null) {
                error("Unknown built-in type " + lexical);
            } else if (!type.isSimpleType() && !role.contains("element")) {
                error("The type " + lexical + " cannot be used as " + role);
            }
        }
    }

    /**
     * Check a local declaration whose targetNamespace attribute differs from the target namespace of
     * the schema document. This is allowed only within the xs:restriction of a complex type whose
     * base type is not xs:anyType.
     *
     * @param kind "element" or "attribute"
     */

    protected void checkLocalTargetNamespace(String kind) {
        for (NodeInfo anc = getParent(); anc instanceof SchemaElement; anc = anc.getParent()) {
            if (anc instanceof XSDRestriction && anc.getParent() instanceof XSDComplexContent) {
                String base = anc.getAttributeValue(NamespaceUri.NULL, "base");
                try {
                    if (base != null && getFingerprint(base, 3) != StandardNames.XS_ANY_TYPE) {
                        return;
                    }
                } catch (SchemaException e) {
                    // already reported on the restriction element
                    return;
                }
                break;
            }
            if (anc instanceof XSDComplexType) {
                break;
            }
        }
        error("A local " + kind + " declaration can have a targetNamespace different from that of the schema document " +
                      "only within the restriction of a complex type other than xs:anyType");
    }

    /**
     * Process the namespace attribute of xs:any or xs:anyAttribute, or of xs:openContent
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be updated
     */

    protected void processAllowedNamespaces(String value, Wildcard wildcard) {
        String v = value.trim();
        NamespaceUri target = getXSDSchemaElement().getTargetNamespace();
        if (v.equals("##any")) {
            return;
        }
        if (v.equals("##other")) {
            wildcard.addDisallowedNamespace(target);
            wildcard.addDisallowedNamespace(NamespaceUri.NULL);
            return;
        }
        wildcard.setNoNamespacesAllowed();
        StringTokenizer st = new StringTokenizer(v, " \t\n\r");
        while (st.hasMoreTokens()) {
            NamespaceUri uri = namespaceToken(st.nextToken(), "namespace");
            if (uri != null) {
                wildcard.addAllowedNamespace(uri);
            }
        }
    }

    /**
     * Process the notNamespace attribute of xs:any or xs:anyAttribute, or of xs:openContent
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be updated
     */

    protected void processDisallowedNamespaces(String value, Wildcard wildcard) {
        StringTokenizer st = new StringTokenizer(value, " \t\n\r");
        if (!st.hasMoreTokens()) {
            invalidAttributeValue("notNamespace", value, "The list of namespaces must not be empty");
        }
        while (st.hasMoreTokens()) {
            NamespaceUri uri = namespaceToken(st.nextToken(), "notNamespace");
            if (uri != null) {
                wildcard.addDisallowedNamespace(uri);
            }
        }
    }

    private NamespaceUri namespaceToken(String token, String attName) {
        switch (token) {
            case "##targetNamespace":
                return getXSDSchemaElement().getTargetNamespace();
            case "##local":
                return NamespaceUri.NULL;
            case "##any":
            case "##other":
                invalidAttributeValue(attName, token, token + " cannot appear in a list");
                return null;
            default:
                return NamespaceUri.of(token);
        }
    }

    /**
     * Process the notQName attribute of xs:any or xs:anyAttribute, or of xs:openContent
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be updated
     */

    protected void processDisallowedQNames(String value, Wildcard wildcard) {
        if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
        StringTokenizer st = new StringTokenizer(value, " \t\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            switch (token) {
                case "##defined":
                    wildcard.setDisallowDefinedNames(true);
                    break;
                case "##definedSibling":
                    if (this instanceof XSDAnyAttribute) {
                        invalidAttributeValue("notQName", token, "##definedSibling is not allowed on xs:anyAttribute");
                    }
                    wildcard.setDisallowDefinedSiblings(true);
                    break;
                default:
                    try {
                        wildcard.addDisallowedQName(getFingerprint(token, 3));
                    } catch (SchemaException e) {
                        error(e.getMessage());
                    }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Error reporting
    // -------------------------------------------------------------------------

    /**
     * Report an error in the schema document. The error is passed to the error reporter of the
     * schema compiler, and counted in the containing xs:schema element.
     *
     * @param message the error message
     */

    public void error(String message) {
        XSDSchemaElement schemaElement = getXSDSchemaElement();
        schemaElement.incrementErrorCount();
        schemaElement.getSchemaCompiler().error(message, this);
    }

    /**
     * Report a warning in the schema document
     *
     * @param message the warning message
     */

    public void warning(String message) {
        getXSDSchemaElement().getSchemaCompiler().warning(message, "SXWN9000", this);
    }

    /**
     * Report an invalid attribute value
     *
     * @param name   the name of the attribute
     * @param value  the invalid value
     * @param reason an explanation, or null
     */

    protected void invalidAttributeValue(String name, String value, String reason) {
        error("Invalid value for @" + name + " attribute of " + getDisplayName() + ": '" + value + "'" +
                      (reason == null ? "" : ". " + reason));
    }

    /**
     * Report that a required attribute is missing
     *
     * @param name the name of the attribute
     */

    protected void missingAttribute(String name) {
        error("Element " + getDisplayName() + " must have a @" + name + " attribute");
    }

    /**
     * Report that two attributes are both present, when only one of them is allowed
     *
     * @param first  the first attribute
     * @param second the second attribute
     */

    protected void mutuallyExclusiveAttributes(String first, String second) {
        error("The attributes @" + first + " and @" + second + " are mutually exclusive");
    }

    /**
     * Report an error if two mutually exclusive attributes are both present
     *
     * @param first  the first attribute
     * @param second the second attribute
     */

    protected void checkMutuallyExclusiveAttributes(String first, String second) {
        if (getAttributeValue(NamespaceUri.NULL, first) != null &&
                getAttributeValue(NamespaceUri.NULL, second) != null) {
            mutuallyExclusiveAttributes(first, second);
        }
    }

    /**
     * Report that a child element is present together with an attribute that excludes it
     *
     * @param element   the local name of the child element
     * @param attribute the name of the attribute
     */

    protected void mutuallyExclusiveElementAndAttribute(String element, String attribute) {
        error("A child <" + element + "> element must not be present when the @" + attribute +
                      " attribute is present on " + getDisplayName());
    }

    /**
     * Report that a child element appears more than once
     *
     * @param element the local name of the child element
     */

    protected void duplicateElement(String element) {
        error("Element " + getDisplayName() + " must not have more than one <" + element + "> child");
    }

    /**
     * Report that a child element is not the first child
     *
     * @param element the local name of the child element
     */

    protected void mustBeFirstElement(String element) {
        error("The <" + element + "> element must be the first child of " + getDisplayName());
    }

    /**
     * Report a child node that is not allowed here
     *
     * @param child the child node
     */

    protected void illegalElement(NodeInfo child) {
        if (child.getNodeKind() == Type.ELEMENT) {
            error("Element " + child.getDisplayName() + " is not allowed as a child of " + getDisplayName());
        } else {
            error("Text content is not allowed within " + getDisplayName());
        }
    }

    /**
     * Report that a top-level component is declared more than once
     *
     * @param kind the kind of component, for example "element declaration"
     * @param name the name of the component
     */

    protected void duplicate(String kind, StructuredQName name) {
        error("There is more than one " + kind + " named " + name.getDisplayName() +
                      (name.getNamespaceUri().isEmpty() ? "" : " in namespace " + name.getNamespaceUri()));
    }

    /**
     * The static context for XPath expressions appearing in a schema document: the test of an
     * assertion or of a type alternative, and the XPath of a selector or field. The namespaces in
     * scope and the base URI are those of the schema element.
     */

    public static class XPathStaticContext extends IndependentContext {

        private boolean contextItemParentless = false;

        /**
         * Create the static context for an XPath expression in a given schema element
         *
         * @param element the schema element containing the expression
         */

        public XPathStaticContext(SchemaElement element) {
            super(element.getConfiguration());
            setNamespaceResolver(element.makeNamespaceContext());
            setBaseURI(element.getBaseURI());
            setSchemaAware(true);
        }

        /**
         * Say whether the context item is known to have no parent: the case for the element
         * being tested by an assertion
         *
         * @param parentless true if the context item has no parent
         */

        public void setContextItemParentless(boolean parentless) {
            this.contextItemParentless = parentless;
        }
    }
}

/*
 * Represents the xs:schema root of one schema document and drives its compilation through three
 * phases inherited from SchemaElement. prepareAttributes reads and checks the root attributes and
 * fixes the target namespace, using the referrer when the document was reached by include,
 * redefine or override. validate checks the sequence of children against a fixed transition table
 * and resolves defaultAttributes again. postValidate registers each global component into the
 * shared SingleNamespaceSchema, and copies in the contents of imported, included and redefined
 * documents. Child elements read document-wide defaults back through the getters, and setSchema
 * and setReferrer must be called before prepareAttributes, which reads the referrer and writes
 * into the schema.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodePredicateLambda;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:schema element in the schema document: represents a schema document.
 */

public class XSDSchemaElement extends SchemaElement {

    /**
     * Receives every global component in postValidate and the target namespace in
     * prepareAttributes, so it must be set before either phase runs.
     */
    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    /**
     * Changed only by incrementErrorCount; nothing in this class raises it otherwise, so it counts
     * only the calls made from outside.
     */
    private int errorCount = 0;
    /**
     * Created afresh in each prepareAttributes call, so getExecutable returns null until that
     * phase has run.
     */
    private Executable executable;
    /**
     * Keyed by parameter name; addGlobalParam reports a second declaration of the same name, and
     * the map then holds the later one.
     */
    private final HashMap<StructuredQName, GlobalParam> params = new HashMap<>();


    // The xs:include, xs:redefine or xs:override element (if any) through which
    // this schema document was reached
    private SchemaElement referrer;

    /**
     * Stays null unless a valid attributeFormDefault is read; prepareAttributes only ever stores
     * 'qualified' or 'unqualified'.
     */
    private String attributeFormDefault = null;
    /**
     * Bit values from parseFinalOrBlock; zero means the attribute was absent.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    /**
     * Null until prepareAttributes or getTargetNamespace fills it; prepareAttributes stores
     * NamespaceUri.NULL, not null, for a document with no target namespace that was not reached
     * through include, redefine or override.
     */
    private NamespaceUri targetNamespace;
    /**
     * True when a document without targetNamespace was reached through include, redefine or
     * override and so takes on the referrer's namespace.
     */
    private boolean chameleon = false;
    /**
     * Built by isImportedNamespace on its first call and never rebuilt.
     */
    private Set<NamespaceUri> importedNamespaces = null;
    private Wildcard openContentWildcard;
    private String openContentMode;
    private boolean openContentAppliesToEmpty = false;
    /**
     * Kept at '##local' unless the attribute is given; validate compares against this literal to
     * detect its use under XSD 1.0.
     */
    private String xpathDefaultNamespace = "##local";
    /**
     * Name of the defaultAttributes group, resolved in prepareAttributes and again in validate.
     */
    private StructuredQName defaultAttributeGroup = null;
    /**
     * Cache for getDefaultAttributeGroupReference, built once from defaultAttributeGroup.
     */
    private AttributeGroupReference defaultAttributeGroupReference = null;
    /**
     * Tokens of the saxon:extensions attribute, returned by getAllowedExtensions.
     */
    private final Set<String> saxonExtensionEnabled = new HashSet<>();


    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    /**
     * Return the executable in which to build expressions for parts of the schema,
     * such as identity constraints
     *
     * @return the Executable that holds the schema as it is being built
     */

    public Executable getExecutable() {
        return executable;
    }

    public Set<String> getAllowedExtensions() {
        return saxonExtensionEnabled;
    }

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    public void setSchemaCompiler(SchemaCompiler manager) {
        this.compiler = manager;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Set the referrer, in the case of an xs:include, xs:redefine, or xs:override that refers to
     * another schema document
     *
     * @param referrer the referring xs:include, xs:redefine or xs:override element
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public boolean isChameleon() {
        return chameleon;
    }

    @Override
    protected void prepareAttributes() throws SchemaException {
        Configuration config = getConfiguration();
        // Expressions for identity constraints and similar parts of the schema are built into this
        // Executable.
        executable = new Executable(config);
        AttributeMap atts = attributes();

        // defaultAttributes and xpathDefaultNamespace are accepted here whatever the language
        // version; validate reports them under XSD 1.0.
        String[] allowed = {
                "attributeFormDefault",
                "blockDefault",
                "defaultAttributes",
                "elementFormDefault",
                "finalDefault",
                "id",
                "targetNamespace",
                "version",
                "xpathDefaultNamespace"
        };
        allowAttributes(atts, allowed);

        String nsURIatt = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        if (nsURIatt != null) {
            // An empty value is reported and then treated as absent, so the chameleon or
            // no-namespace branch below applies instead.
            if (nsURIatt.isEmpty()) {
                error("The zero-length string is not a legal namespace URI");
                nsURIatt = null;
            }
        }

        if (nsURIatt != null) {
            NamespaceUri nsURI = NamespaceUri.of(nsURIatt);
            // Only include and redefine demand an equal namespace; an override with its own
            // targetNamespace skips this check. An included document declaring urn:a reached from
            // a urn:b document errors and returns before the schema or targetNamespace is written,
            // so the remaining attributes are not processed.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                NamespaceUri includingNamespace =
                        referrer.getXSDSchemaElement().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be " +
                                         "the same as the target namespace of the including schema");
                    return;
                }
            }
            schema.setTargetNamespace(nsURI);
            // While this document is processed its namespace is marked as under construction in
            // the schema.
            schema.setNamespaceStatus(nsURI, PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION);
            targetNamespace = nsURI;   // postpone setting until we know it's valid
        } else if ((referrer instanceof XSDInclude) ||
                (referrer instanceof XSDRedefine) ||
                (referrer instanceof XSDOverride)) {
            // A document without targetNamespace, pulled in by include, redefine or override,
            // adopts the referrer's target namespace.
            targetNamespace = referrer.getXSDSchemaElement().getTargetNamespace();
            chameleon = true;
        } else {
            // A top-level or imported document without targetNamespace is in no namespace.
            targetNamespace = NamespaceUri.NULL;
        }

        String extensions = atts.getValue(NamespaceUri.SAXON, "extensions");
        if (extensions != null) {
            // The value is split on whitespace and duplicates collapse in the set: 'a b  a' yields
            // {a, b}.
            StringTokenizer st = new StringTokenizer(extensions, " \t\n\r");
            while (st.hasMoreTokens()) {
                saxonExtensionEnabled.add(st.nextToken());
            }
        }

        processId();

        // The version value is read and then overwritten, because attValue is reused for the next
        // attribute.
        String attValue = atts.getValue(NamespaceUri.NULL, "version");
        // In Saxon the version numbers in attributes are largely ignored

        attValue = atts.getValue(NamespaceUri.NULL, "attributeFormDefault");
        if (attValue != null) {
            // The comparison is exact and case-sensitive, so 'Qualified' is rejected.
            if (!(attValue.equals("qualified") || attValue.equals("unqualified"))) {
                invalidAttributeValue("attributeFormDefault", attValue,
                        "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(attValue);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "defaultAttributes");
        if (attValue != null) {
            try {
                // An error while resolving the name is reported without stopping the remaining
                // attributes.
                defaultAttributeGroup = getComponentName(attValue, 3);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "elementFormDefault");
        if (attValue != null) {
            if (!(attValue.equals("qualified") || attValue.equals("unqualified"))) {
                invalidAttributeValue("elementFormDefault", attValue,
                        "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(attValue);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "blockDefault");
        if (attValue != null) {
            // blockDefault and finalDefault pass different third arguments (19 and 15) to
            // parseFinalOrBlock, so each is parsed with its own setting.
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "finalDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (attValue != null) {
            // Stored without checks here; the XSD 1.0 restriction is applied in validate.
            xpathDefaultNamespace = attValue;
        }
    }

    /**
     * With implicit schema imports enabled, every namespace counts as imported and no set is
     * built. Otherwise the set holds the target namespaces of the direct xs:import children,
     * collected once; an xs:import child of a later call is not seen.
     */
    public boolean isImportedNamespace(NamespaceUri uri) {

        if (importedNamespaces == null) {
            if (getConfiguration().getBooleanProperty(Feature.IMPLICIT_SCHEMA_IMPORTS)) {
                return true;
            }
            importedNamespaces = new HashSet<>(10);

            for (NodeInfo child : children()) {
                if (child instanceof XSDImport) {
                    NamespaceUri targetNamespace = ((XSDImport) child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Under XSD 1.0 the 1.1-only attributes are reported as errors, but processing continues.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (!xpathDefaultNamespace.equals("##local")) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (defaultAttributeGroup != null) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
        }
        // Children are checked against the transition tables declared further down in this class.
        checkContentModel(stateTerms, stateTargets, false);

        // Resolve the defaultAttributes name again now that the schema document has been processed
        if (defaultAttributeGroup != null) {
            String attValue = getAttributeValue(NamespaceUri.NULL, "defaultAttributes");
            try {
                // If this second resolution fails, the error is reported and the name resolved in
                // prepareAttributes is kept.
                defaultAttributeGroup = getComponentName(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

    }


    @Override
    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        // Validate any xs:defaultOpenContent elements first, then the other
        // child components

        for (NodeInfo child : children(NodePredicateLambda.of(XSDDefaultOpenContent.class::isInstance))) {
            ((SchemaElement) child).validateSubtree(compiler);
        }

        // The second pass skips xs:defaultOpenContent so none is validated twice; children that
        // are not SchemaElements, such as text nodes, are passed over.
        for (NodeInfo child : children()) {
            if (child instanceof SchemaElement) {
                if (child instanceof XSDDefaultOpenContent) {
                    continue;
                }
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }

    }

    /**
     * Transition tables for checkContentModel: row i of stateTerms lists the child fingerprints
     * accepted in state i, and the same position in stateTargets gives the next state. From state
     * 0, a child with fingerprint 589 leads to state 3 and 621 leads to state 1. From state 3, 578
     * leads to 5; from 5, any other accepted child returns to 1.
     */
    private static final int[] state0terms = {613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    private static final int[] state0targets = {2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};
    private static final int[] state1terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state1targets = {1, 1, 1, 1, 1, 1, 1, 4};
    private static final int[] state2terms = {613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    private static final int[] state2targets = {2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};
    private static final int[] state3terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state3targets = {1, 1, 1, 1, 1, 1, 1, 5};
    private static final int[] state4terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state4targets = {1, 1, 1, 1, 1, 1, 1, 4};
    private static final int[] state5terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state5targets = {1, 1, 1, 1, 1, 1, 1, 5};
    /**
     * Both arrays are indexed by state number, so they must keep six rows in the same order.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state from 0 to 5 is final, so the sequence of children may end after any accepted
        // child.
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are handled in document order, so when names clash the first one registered
        // stays and later ones go to duplicate. Fingerprints not listed below are ignored.
        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {

                case 585: // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    // A missing declaration is skipped without a duplicate check.
                    if (ag == null) {
                        break;
                    }
                    if (schema.getAttributeGroup(ag.getAttributeGroupName()) != null) {
                        duplicate("attribute group", ag.getAttributeGroupName());
                        break;
                    }
                    schema.addAttributeGroup(ag);
                    break;
                case 584: // xs:attribute
                    AttributeDecl att = ((XSDAttribute) child).getAttributeDeclaration();
                    if (att == null) {
                        break;
                    }
                    if (schema.getAttributeDecl(att.getComponentName()) != null) {
                        duplicate("attribute declaration", att.getComponentName());
                    }
                    schema.addAttributeDecl(att);
                    break;
                case 588: // xs:complexType
                    UserComplexType complexType = ((XSDComplexType) child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    if (schema.getSchemaType(complexType.getTypeName()) != null) {
                        // Only fingerprints above 1023 are reported as duplicates: a clash at
                        // fingerprint 2048 is reported and not added, while one at 1023 or below
                        // falls through to addType.
                        if (fpt > 1023) {
                            duplicate("complex type", complexType.getTypeName());
                            break;
                        }
                    }
                    schema.addType(complexType);
                    break;
                case 591: // xs:element
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    element.getName();
                    if (schema.getElementDecl(element.getComponentName()) != null) {
                        duplicate("element declaration", element.getComponentName());

                    }
                    schema.addElementDecl(element);
                    break;
                case 596: // xs:group
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group without a name is not registered.
                    if (groupName == null) {
                        break;
                    }
                    if (schema.getGroup(group.getModelGroupName()) != null) {
                        duplicate("group", group.getModelGroupName());
                        break;
                    }
                    schema.addGroup(group);
                    break;
                case 597: // xs:import
                    PreparedSchema importedSchema =
                            ((XSDImport) child).getImportedSchema();
                    if (importedSchema != null) {
                        // The compiler's error count is sampled around copyTo, and any rise is
                        // charged to the xs:import element: a count of 3 before and 5 after adds
                        // one more error on the import.
                        int errorsBefore = compiler.getErrorCount();
                        importedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > errorsBefore) {
                            ((XSDImport) child).error(
                                    "The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                case 598: // xs:include
                    PreparedSchema includedSchema =
                            ((XSDInclude) child).getIncludedSchema();
                    if (includedSchema == null) {
                        break;
                    }
                    // Only errors raised while copying the included document are attributed to it.
                    int errorsBeforeInclude = compiler.getErrorCount();
                    includedSchema.copyTo(schema, compiler);
                    if (compiler.getErrorCount() > errorsBeforeInclude) {
                        ((XSDInclude) child).error(
                                "The included schema document resulted in conflicting components");
                        break;
                    }
                    break;
                case 611: // xs:notation
                    Notation n = ((XSDNotation) child).getNotation();
                    if (schema.getNotation(n.getNotationName()) != null) {
                        duplicate("notation", n.getNotationName());
                        break;
                    }
                    schema.addNotation(n);
                    break;
                case 615: // xs:redefine
                    PreparedSchema redefinedSchema =
                            ((XSDRedefine) child).getRedefinedSchema();
                    // The same error-count bracketing as for xs:import, with the blame placed on
                    // the xs:redefine element.
                    if (redefinedSchema != null) {
                        int errorsBefore = compiler.getErrorCount();
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > errorsBefore) {
                            ((XSDRedefine) child).error(
                                    "The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                case 621: // xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // The error is reported and the whole pass stops, so children after this
                        // one are not registered.
                        return;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    if (schema.getSchemaType(typeDef.getTypeName()) != null) {
                        if (fingerprint > 1023) {
                            duplicate("simple type", typeDef.getTypeName());
                            break;
                        }
                    }
                    schema.addType(typeDef);
                    break;
                default:
                    // do nothing
            }
        }
    }

    /**
     * Reads the attribute directly when prepareAttributes has not set the field; an absent
     * attribute gives NamespaceUri.NULL, and the result is cached.
     */
    public NamespaceUri getTargetNamespace() {
        if (targetNamespace == null) {
            String tn = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
            targetNamespace = tn == null ? NamespaceUri.NULL : NamespaceUri.of(tn);
        }
        return targetNamespace;
    }

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public int getBlockDefault() {
        return blockDefault;
    }

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    public int getFinalDefault() {
        return finalDefault;
    }

    public Wildcard getDefaultOpenContentWildcard() {
        return openContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return openContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return openContentAppliesToEmpty;
    }

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    public void setBlockDefault(int value) {
        blockDefault = value;
    }

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    public void setFinalDefault(int value) {
        finalDefault = value;
    }

    /**
     * The wildcard, mode and empty-content flag are set together so that they always describe the
     * same xs:defaultOpenContent.
     */
    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        this.openContentWildcard = wildcard;
        this.openContentMode = mode;
        this.openContentAppliesToEmpty = appliesToEmpty;
    }


    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Creates and caches the reference on first use and returns null when no defaultAttributes
     * group was named. A change to defaultAttributeGroup after the first call is not reflected,
     * and the configuration must be an EnterpriseConfiguration.
     */
    public AttributeGroupReference getDefaultAttributeGroupReference() {
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        if (defaultAttributeGroup == null) {
            return null;
        }
        defaultAttributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(), defaultAttributeGroup);

        return defaultAttributeGroupReference;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // HashMap.put returns the entry it replaced, so a non-null result means the name was
        // already declared.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            error("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * This is the map's live values view, so later additions appear in it.
     */
    public Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }


}

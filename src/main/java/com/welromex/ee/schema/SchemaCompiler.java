package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaDocumentTransformer;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchemaElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PrecompiledSchemaSource;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;

/**
 * This is the top-level class of the component that prepares schema documents from source.
 */

public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    private PreparedSchema preparedSchema;
    private int[] occurrenceLimits;
    private SchemaURIResolver schemaURIResolver;
    private ErrorReporter errorReporter;

    private HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;
    private int xsdVersion;
    private final boolean allowDanglingReferences;

    // Keys are the system ID of the document followed by "##" and the target namespace. Values are the
    // XSDSchemaElement objects for the documents read.
    private final HashMap<String, XSDSchemaElement> documentsAlreadyRead = new HashMap<String, XSDSchemaElement>(10);
    // Keys are URIs for the documents being read
    private final HashSet<String> documentsBeingRead= new HashSet<String>(10);

    private PipelineConfiguration pipelineConfiguration;

    private SchemaDocumentTransformer chameleonTransformer = null;
    private SchemaDocumentTransformer overrideTransformer = null;

    // The set of components (names and keys) that have already been reported
    // as missing. We only report once, in the interests of efficiency.
    private final Set<String> componentsReportedMissing = new HashSet<String>();
    private final Set<CompiledComplexType> scheduledForAutomaton = new HashSet<CompiledComplexType>();
    private final Set<CompiledComplexType[]> scheduledForAutomatonCheck = new HashSet<CompiledComplexType[]>();

    /**
     * Create a schema compiler
     * @param config the Saxon configuration
     */

    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.errorReporter = config.makeErrorReporter();
        this.schemaURIResolver = config.getSchemaURIResolver();
        this.occurrenceLimits = config.getOccurrenceLimits();
        // Dangling-reference permission is captured once at construction. Later changes to the
        // configuration property are not seen by this compiler.
        allowDanglingReferences = config.getBooleanProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS);
        xsdVersion = config.getXsdVersion();
    }

    /**
     * Get the Configuration to which this schemaCompiler belongs
     * @return the Configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the NamePool associated with this schemaCompiler
     * @return the associated Configuration's NamePool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the XSD version in use
     *
     * @param version the XSD version code
     */
    public void setLanguageVersion(int version) {
        xsdVersion = version;
    }

    /**
     * Get the XSD version in use.
     *
     * @return the XSD version code
     */
    public int getLanguageVersion() {
        return xsdVersion;
    }

    // -------------------------------------------------------------------
    // Code for processing schema input source and creating a PreparedSchema
    // -------------------------------------------------------------------

    /**
     * Process one or more sources. All the sources are read, combined into a single schema,
     * validated, and the content model automata are built and checked.
     *
     * @param sources An iterable collection of the XML sources to be loaded.
     * @return the resulting prepared schema
     * @throws SchemaException if there are errors in the schema document.
     */

    public PreparedSchema loadSources(Iterable<Source> sources) throws SchemaException {
        try {
            // With an empty sources collection, an empty PreparedSchema is validated, given its
            // automata and returned.
            PreparedSchema scmSchema = null; // remains null unless a compiled schema is included
            PreparedSchema xsdSchema = new PreparedSchema(getConfiguration());
            // This is set before any document is read, because setBeingRead writes into
            // getPreparedSchema() and would fail if it were still null.
            setPreparedSchema(xsdSchema);

            int numberOfSources = 0;
            List<SchemaDocument> schemaDocuments = new ArrayList<SchemaDocument>();
            List<XPathException> failures = new ArrayList<XPathException>();
            for (Source source : sources) {
                numberOfSources++;
                if (source instanceof PrecompiledSchemaSource) {
                    PrecompiledSchemaSource pcs = (PrecompiledSchemaSource) source;
                    ((PreparedSchema) pcs.getSchema()).copyTo(xsdSchema, this);
                } else {
                    if (source instanceof SAXSource && config.getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
                        // Discard any user-supplied parser so that the default parser is used
                        ((SAXSource) source).setXMLReader(null);
                    }
                    SchemaDocument schemadoc;
                    try {
                        // A read failure is collected rather than thrown, so the remaining sources
                        // can still be loaded. What to do with the failures is decided after the
                        // loop.
                        schemadoc = SchemaReader.read(source, this, null);
                    } catch (XPathException err) {
                        failures.add(err);
                        continue;
                    }
                    if (schemadoc.isCompiledSchemaDocument()) {
                        // A second SCM document in the same call is rejected at once. Mixing an
                        // SCM document with any other source is rejected after the loop.
                        if (scmSchema != null) {
                            throw new SchemaException("An SCM input file must be loaded as a single unit");
                        }
                        try {
                            scmSchema = new PreparedSchema(config);
                            scmSchema.importComponents(schemadoc.getDocument().getRootNode().asActiveSource());
                        } catch (XPathException e) {
                            throw new SchemaException(e);
                        }
                    } else {

                        if (source instanceof AugmentedSource) {
                            NamespaceUri required = ((AugmentedSource) source).getRequiredTargetNamespace();
                            if (required != null) {
                                // A required no-namespace target gets its own message. Any other
                                // mismatch between the required and actual target namespace is
                                // reported by the branch below.
                                if (required.equals(NamespaceUri.NULL) && schemadoc.getTargetNamespace() != NamespaceUri.NULL) {
                                    throw new SchemaException("The schema document at " + source.getSystemId() + " is required to be a no-namespace schema, but has a target namespace of " + schemadoc.getTargetNamespace());
                                } else if (!required.equals(schemadoc.getTargetNamespace())) {
                                    throw new SchemaException("The schema document at " + source.getSystemId() + " does not have the required target namespace " + required);
                                }
                            }
                        }

                        schemaDocuments.add(schemadoc);

                        xsdSchema.addSchemaDocument(source.getSystemId());
                    }
                }
            }

            if (scmSchema != null) {
                // numberOfSources counts every source, including failed and precompiled ones. So
                // an SCM document is accepted only when it was the sole source. It then replaces
                // xsdSchema entirely.
                if (numberOfSources > 1) {
                    throw new SchemaException("An SCM input file cannot be combined with other schema documents");
                } else {
                    xsdSchema = scmSchema;
                }
            }

            if (!failures.isEmpty()) {
                // If nothing was loaded, a single source rethrows its own failure. Several sources
                // produce one message that joins all the failure messages.
                if (schemaDocuments.isEmpty()) {
                    if (numberOfSources == 1) {
                        throw new SchemaException(failures.get(0));
                    } else {
                        StringBuilder msg = new StringBuilder("Failed to load a schema from any of the suggested locations. ");
                        for (XPathException failure : failures) {
                            msg.append(failure.getMessage()).append(". ");
                        }
                        throw new SchemaException(msg.toString());
                    }
                } else {
                    // Some schema documents were loaded: proceed with those, reporting the failures as warnings
                    for (XPathException failure : failures) {
                        warning(failure.getMessage(), "SXWN9000", Loc.NONE);
                    }
                }
            }

            for (SchemaDocument doc : schemaDocuments) {
                XSDSchemaElement schemaRoot = doc.getXSDSchemaElement();
                int errors = schemaRoot.getErrorCount();
                // Errors already counted while reading a document abort the whole load before
                // anything is merged. For example, 3 errors gives "3 errors were found while
                // processing the schema".
                if (errors > 0) {
                    String msg = errors == 1 ? "One error was" : errors + " errors were";
                    throw new SchemaException(msg + " found while processing the schema");
                }
                // Status 3 is recorded here after the document is fully read. setBeingRead records
                // status 2 while reading is in progress.
                xsdSchema.setNamespaceStatus(doc.getTargetNamespace(), PreparedSchema.NAMESPACE_KNOWN);
                schemaRoot.getSchema().copyTo(xsdSchema, this);
                for (GlobalParam param : schemaRoot.getGlobalParams()) {
                    xsdSchema.addGlobalParam(param);
                }
            }

            // Validation must succeed before automata are built. The types scheduled for automaton
            // construction are only processed after it.
            boolean valid = xsdSchema.validate(this);
            if (!valid) {
                throw new SchemaException("The schema is invalid");
            }

            PreparedSchema existingSchema = xsdSchema;
            if (existingSchema != xsdSchema) {
                // This schema is already on the chain. Don't do any more processing.
                return (existingSchema);
            }

            // Automata are built only once all components are indexed. Building comes before
            // checking, because checkAllAutomata compares the finite state machines of both types
            // in each pair.
            this.makeAllAutomata();
            this.checkAllAutomata();

            // The field is reassigned because xsdSchema may have been replaced by the SCM schema
            // after setPreparedSchema was called.
            this.preparedSchema = xsdSchema;
            return xsdSchema;

        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException) xe;
            }
            throw new SchemaException(xe);
        }
    }

    /**
     * Set the prepared schema. This is done automatically during loadSources,
     * but it is needed separately when an existing schema document is loaded.
     *
     * @param schema the schema to be used for compiling this document
     */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the current PreparedSchema, if any.
     * @return the current schema, or null if none has been set
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }


    /**
     * Get the ErrorReporter, creating one from the configuration if none is set
     * @return the ErrorReporter used to report errors in the schema
     */

    public ErrorReporter getErrorReporter() {
        // The reporter is created lazily, so setErrorReporter(null) leads to a fresh reporter from
        // the configuration on next use.
        if (errorReporter == null) {
            errorReporter = config.makeErrorReporter();
        }
        return errorReporter;
    }

    /**
     * Set an ErrorReporter to be used when elaborating the schema
     *
     * @param reporter the ErrorReporter to be used
     */

    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    /**
     * Get the number of errors that have been encountered while processing
     * to construct this schema.
     *
     * @return the number of errors found
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Sets occurrence limits for counted instances of the xs:occurs condition;
     * occurrence ranges for which the minimum occurrence is less than a specified
     * occurrence limit, or for which the maximum occurrence exceeds the occurrence
     * maximum occurrence, are expanded.
     * For example, if the occurrence limits are set to [10,100], an occurrence
     * range {5-1000} will be unwound, but the range {0-50} will be left unchanged.
     *
     * @param minimum    the minimum occurrences value: any instance of xs:occurs set to less
     *                   than this will be expanded
     * @param maximum    the maximum occurrences value: any instance of xs:occurs or xs:maxOccurs set
     *                   to a value higher than this will be expanded. Use Integer.MAX_VALUE
     *                   to indicate that this is disabled.
     * @throws IllegalArgumentException if minimum < 1 or maximum <= minimum
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // The rule is minimum of at least 1 and maximum strictly greater than minimum. For
        // example, (1,1) and (0,10) are both rejected, while (10,100) is accepted.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the occurrence limits, as set using {@link #setOccurrenceLimits} or taken from the configuration.
     *
     * @return an array, evaluated as {minimumOccurs, maximumOccurs}.
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    // -------------
    // Status of schema documents
    // -------------

    /**
     * Set a marker to indicate that a schema document is being read. This is to avoid circularities
     * in reading schema documents.
     *
     * @param targetNamespace the targetNamespace of the schemaDocument being read. (May be "" for
     *                  no-namespace schema documents, including chameleons.)
     * @param systemId       the URI of the schema document, as resolved with the base URI of the referring
     *                  schema component, and after removing any fragment identifier.
     */

    public void setBeingRead(NamespaceUri targetNamespace, String systemId) {
        documentsBeingRead.add(systemId);
        getPreparedSchema().addSchemaDocument(targetNamespace, systemId);
        getPreparedSchema().setNamespaceStatus(targetNamespace, PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION);
    }

    /**
     * Ask whether a schema document is being read. This is to avoid circularities
     * in reading schema documents.
     *
     * @param systemId the URI of the schema document, as resolved with the base URI of the referring
     *                 schema component, and after removing any fragment identifier.
     * @return true if the document is being read (whose status has been notified using
     *         {@link #setBeingRead(net.sf.saxon.om.NamespaceUri, String)} but which has not yet been notified as read using
     *         {@link #markAsRead(String, com.welromex.ee.schema.sdoc.XSDSchemaElement)}.
     */


    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Register a schema document as having been read.
     *
     * @param systemId the URI of the schema document, as resolved with the
     *                 base URI of the
     *                 referring schema component, and after removing any fragment identifier.
     * @param schema   In this use (and certain others), the XSDSchemaElement object
     *                 representing the document that has been read.
     */

    public void markAsRead(String systemId, XSDSchemaElement schema) {
        // Leaving the being-read set ends the circularity guard for this URI. Later references
        // find the document through documentsAlreadyRead instead.
        documentsBeingRead.remove(systemId);
        // The key combines the system ID and the target namespace with "##". So one no-namespace
        // document included as a chameleon into two namespaces is stored twice.
        // getExistingSchemaDocument must build its key the same way.
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    /**
     * Determine whether dangling references from imported schemas are allowed.
     *
     * @return true if they are allowed
     */

    public boolean isAllowDanglingReferences() {
        return allowDanglingReferences;
    }

    /**
     * Get the SchemaRoot for a schema document that has already been read.
     *
     * @param systemId the URI of the schema document, as resolved with the
     *                 base URI of the
     *                 referring schema component, and after removing any fragment identifier.
     * @param targetNamespace   the targetNamespace in which the schema document should be registered;
     *                 this is needed only for the no-namespace namespace, when the schemadoc
     *                 is included as a chameleon
     * @return the SchemaRoot object the document being read if the schemaDocument has
     *         been marked as read; or null otherwise.
     */

    public XSDSchemaElement getExistingSchemaDocument(String systemId, NamespaceUri targetNamespace) {
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get the pipeline configuration
     */
    public PipelineConfiguration getPipelineConfiguration() {
        // The pipeline configuration is created lazily from the configuration unless one was
        // supplied through the setter.
        if (pipelineConfiguration == null) {
            pipelineConfiguration = config.makePipelineConfiguration();
        }
        return pipelineConfiguration;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    /**
     * Register a SchemaURIResolver to be used when resolving URI references between schema components
     *
     * @param resolver the SchemaURIResolver
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        this.schemaURIResolver = resolver;
    }

    /**
     * Get the SchemaURIResolver in use.
     * If none has been supplied explicitly, this will return the SchemaURIResolver
     * previously registered with the Configuration
     *
     * @return the SchemaURIResolver in use.
     */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Compile the schema documents that have been loaded, by validating the current prepared schema.
     *
     * @throws SchemaException if these are invalid schema constructs
     */

    public void compile() throws SchemaException {
        boolean valid = preparedSchema.validate(this);
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        if (doc.isCompiledSchemaDocument()) {
            throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
        } else {
            // On the error path below, preparedSchema is left set to this document's schema. On
            // success it is cleared before returning.
            XSDSchemaElement schemaRoot = doc.getXSDSchemaElement();
            preparedSchema = schemaRoot.getSchema();
            int errors = schemaRoot.getErrorCount();
            if (errors > 0) {
                String msg = errors == 1 ? "One error was" : errors + " errors were";
                throw new SchemaException(msg + " found while processing the schema");
            }
            for (GlobalParam param : schemaRoot.getGlobalParams()) {
                preparedSchema.addGlobalParam(param);
            }
            recompile();
            PreparedSchema ps = preparedSchema;
            // After a successful call, getPreparedSchema returns null, so this compiler holds no
            // reference to the returned schema.
            preparedSchema = null;
            return ps;
        }
    }

    /**
     * The order is fixed: validate first, then build automata, then check restrictions between
     * them.
     */
    public void recompile() throws SchemaException {
        compile();
        makeAllAutomata();
        checkAllAutomata();
    }

    /**
     * Report a missing component. This method is called when it is discovered that one schema
     * component references another, and when the reference cannot be resolved to a component
     * definition. This may or may not cause a fatal error, depending on whether
     * schema components are allowed to be incomplete.
     *
     * @param componentType - e.g. the value of Component.getClassName()
     * @param componentName - the name of the component being referenced
     * @return true if this is a new missing component, false if it was previously reported
     *         as missing.
     */

    public boolean reportMissingComponent(String componentType, StructuredQName componentName) {
        // The key is the component type, a space and the EQName. Entries are never removed, so
        // each missing component is reported as new only once for the compiler's lifetime.
        String key = componentType + " " + componentName.getEQName();
        return componentsReportedMissing.add(key);
    }

    /**
     * Report an error
     *
     * @param message the error message (it is passed to the error handler)
     * @param locator SchemaElement indicating the position in the schema document where the error was detected
     */

    public void error(String message, Location locator) {
        // Every error uses the code SXXP0006 and increments errorCount before it is reported.
        errorCount++;
        getErrorReporter().report(new XmlProcessingIncident(message, "SXXP0006", locator));
    }

    /**
     * Report a warning
     *
     * @param message the warning message
     */

    public void warning(String message, String errorCode, Location locator) {
        // Warnings located in the stylesheet used for xs:override processing are given a fixed
        // descriptive location instead of that stylesheet's URI. A locator with a null system ID
        // is left unchanged.
        if (locator.getSystemId() != null && locator.getSystemId().endsWith("override.xsl")) {
            locator = new Loc("schema_document_resulting_from_override_processing", -1, -1);
        }
        XmlProcessingIncident exception = new XmlProcessingIncident(message, errorCode, locator).asWarning();
        getErrorReporter().report(exception);
    }

    // -------------------------------------------------------
    // Track pending checks to be performed when the schema
    // document is complete
    // -------------------------------------------------------

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType) {
        // The map is created on first use. A second call with the same constraint replaces the
        // earlier context type.
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<IdentityConstraintReference, SchemaType>(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    public void typeCheckIdentityConstraints() throws SchemaException {

    }

    // -------------------------------------------------------
    // Chameleon transformation
    // -------------------------------------------------------

    /**
     * Do Chameleon transformation. This is invoked when a schema document with a no-namespace
     * target is included by a schema document of a specified namespace
     *
     * @param input    the input document (the includedSchema as originally found)
     * @param referrer the schema element of the includingSchema - the element invoking the xs:include
     * @return the Chameleonised document
     * @throws SchemaException if any failure occurs
     */

    public SchemaDocument doChameleonTransformation(NodeInfo input, SchemaElement referrer)
            throws SchemaException {
        // The transformer is built on first use and reused for every later chameleon include
        // handled by this compiler.
        if (chameleonTransformer == null) {
            chameleonTransformer = new SchemaDocumentTransformer(config, "chameleon.xsl");
        }

        HashMap<StructuredQName, Sequence> params = new HashMap<StructuredQName, Sequence>();
        params.put(NamespaceUri.NULL.qName("newTargetNamespace"), new AnyURIValue(referrer.getXSDSchemaElement().getTargetNamespace().toUnicodeString()));

        GlobalParameterSet parameterSet = new GlobalParameterSet();
        // newTargetNamespace carries the including document's target namespace as an xs:anyURI
        // value.
        parameterSet.put(NamespaceUri.NULL.qName("newTargetNamespace"), new AnyURIValue(referrer.getXSDSchemaElement().getTargetNamespace().toUnicodeString()));


        TreeInfo doc = chameleonTransformer.transform(this, pipelineConfiguration, referrer, input, parameterSet);

        return new SchemaDocument(doc);
    }

    /**
     * Do Override transformation. This is invoked when xs:override finds that the included
     * schema actually uses the override mechanism
     *
     * @param input    the normal representation of the input document, as acquired using the document node
     *                 constructor
     * @param referrer the schema element of the includingSchema - the element containing the xs:override
     * @return the overridden schema document
     * @throws SchemaException in the event of error
     */

    public SchemaDocument doOverrideTransformation(NodeInfo input, SchemaElement referrer) throws SchemaException {
        if (overrideTransformer == null) {
            overrideTransformer = new SchemaDocumentTransformer(config, "override.xsl");
        }

        GlobalParameterSet params = new GlobalParameterSet();
        // The parameter is the referring schema element node itself, not a copy of its content.
        params.put(NamespaceUri.NULL.qName("overrideElement"), referrer);

        TreeInfo doc = overrideTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);
    }

    // These are a couple of methods to handle deferred creation of automata
    // once all the schema components have been indexed

    public void scheduleAutomaton(CompiledComplexType type) {
        // A set is used, so scheduling the same type twice builds its automaton once.
        scheduledForAutomaton.add(type);
    }

    public void scheduleAutomatonCheck(CompiledComplexType base, CompiledComplexType sub) {
        // Arrays compare by identity, so scheduling the same base and sub pair twice adds two
        // entries and checks them twice.
        scheduledForAutomatonCheck.add(new CompiledComplexType[]{base, sub});
    }

    public void makeAllAutomata() throws SchemaException {
        for (CompiledComplexType type : scheduledForAutomaton) {
            type.makeAutomaton(this);
        }
    }

    public void checkAllAutomata() throws SchemaException {
        // Iteration order is unspecified. The first failing pair is reported and thrown, and any
        // remaining pairs are not checked.
        for (CompiledComplexType[] pair : scheduledForAutomatonCheck) {
            CompiledComplexType sub = pair[1];
            CompiledComplexType base = pair[0];
            String subsumeError = FiniteStateMachine.subsumesMachine(
                    base.getFiniteStateMachine(),
                    sub.getFiniteStateMachine(), this);
            if (subsumeError != null) {
                // A leading "?" means the check was inconclusive
                String message;
                if (subsumeError.startsWith("?")) {
                    message = "Saxon is unable to determine whether or not the content model of the complex type " +
                            sub.getType().getDescription() +
                            " is a valid restriction of the content model of the type " +
                            base.getType().getDescription() + ". " + subsumeError.substring(1);
                } else {
                    message = "The content model of the complex type " +
                            sub.getType().getDescription() +
                            " is not a valid restriction of the content model of the type " +
                            base.getType().getDescription() + ". " + subsumeError;
                }
                // The error goes to the reporter and errorCount before the exception, so the
                // message reaches the reporter even if the caller discards the exception.
                error(message, sub.getType());
                throw new SchemaException(message);
            }
        }

    }

    /**
     * Synchronized because the member set is read, extended and written back as one step.
     */
    public synchronized void addSubstitutionGroupMember(
            ElementDecl  owner, ElementDecl  member)
            throws SchemaException {
        Set<ElementDecl > substitutionGroupMembers =
                preparedSchema.getSubstitutionGroupMembers(owner);
        if (substitutionGroupMembers.contains(member)) {
            // already known
        } else {
            if (member != owner) {
                member.fixup(this);
                // ...unless of course this is the element that caused its own inclusion
                String reason = member.isValidlySubstitutable(owner);
                if (reason != null) {
                    boolean isError = false;
                    // Only this particular reason is fatal, and only when the XSD version is 11.
                    // Every other reason stays a warning.
                    if (xsdVersion == Configuration.XSD11 && reason.startsWith("required type derivation method")) {
                        // An error under XSD 1.1; only a warning under XSD 1.0
                        isError = true;
                    }
                    String memberName = member.getDisplayName();
                    String msg = "Element " + Err.wrap(memberName, Err.ELEMENT) +
                            " cannot participate in the substitution group of element " +
                            Err.wrap(owner.getName(), Err.ELEMENT) +
                            ": " + reason;

                    try {
                        // Only the first substitution group owner that would accept the member is
                        // mentioned.
                        Set<ElementDecl> grandFathers = owner.getSubstitutionGroupOwners();
                        for (ElementDecl  grandFather : grandFathers) {
                            if (member.isValidlySubstitutable(grandFather) == null) {
                                msg = msg + ". However, element " + Err.wrap(memberName, Err.ELEMENT) +
                                        " can substitute for element " + Err.wrap(grandFather.getDisplayName(), Err.ELEMENT);
                                break;
                            }
                        }
                    } catch (MissingComponentException e) {
                        // ignore - it's only supplementary information
                    }

                    if (isError) {
                        error(msg, member);
                        throw new SchemaException("Disallowed substitution group membership");
                    } else {
                        // On the warning path the method returns before adding, so the member is
                        // left out of the group.
                        warning(msg, "SXSD1002", member);
                        return;
                    }
                }
            }
            substitutionGroupMembers.add(member);
            // The updated set is stored back explicitly rather than relying on the returned set
            // being shared.
            preparedSchema.setSubstitutionGroupMembers(owner, substitutionGroupMembers);
        }
    }

    /**
     * Get the schema containing the built-in definitions for a built-in namespace
     * @param namespace the namespace required, for example {@link NamespaceUri#XML} or {@link NamespaceUri#SCHEMA_INSTANCE}
     * @return the prepared schema containing the requested namespace
     */

    public PreparedSchema getSchemaForBuiltInNamespace(NamespaceUri namespace) {
        EnterpriseConfiguration config = getConfiguration();
        // Each built-in namespace schema is cached in the configuration. It is built at most once
        // per configuration unless the cache is cleared.
        PreparedSchema ps = config.getCachedSchema(namespace);
        if (ps != null) {
            return ps;
        } else if (namespace == NamespaceUri.XML) {
            ps = getSchemaForXmlNamespace();
            config.setCachedSchema(namespace, ps);
            return ps;
        } else if (namespace == NamespaceUri.SCHEMA_INSTANCE) {
            ps = getSchemaForXsiNamespace();
            config.setCachedSchema(namespace, ps);
            return ps;
        } else if (namespace == NamespaceUri.FN) {

            InputStream in = Version.platform.locateResource("xpath-functions.scm", new ArrayList<String>());
            if (config.isTiming()) {
                config.getLogger().info("Loading schema from resources for: http://www.w3.org/2005/xpath-functions");
            }
            try {
                PreparedSchema schema = new PreparedSchema(config);
                schema.addSchemaSource(new StreamSource(in),
                        config.makeErrorReporter(), this);
                // The resource is treated as a fully read document of the FN namespace and
                // registered as a built-in namespace.
                schema.setNamespaceStatus(NamespaceUri.FN, PreparedSchema.NAMESPACE_KNOWN);
                schema.addBuiltInNamespace(NamespaceUri.FN);
                in.close();
                // preparedSchema must point at the new schema because recompile validates
                // preparedSchema. The compiler keeps this schema as its current one afterwards.
                preparedSchema = schema;
                recompile();
                config.setCachedSchema(namespace, schema);
                return schema;
            } catch (SchemaException | IOException e) {
                // Any load failure of the bundled resource is turned into an IllegalStateException
                // instead of a SchemaException.
                throw new IllegalStateException("Failed to load internal copy of xpath-functions.scm");
            }

        } else {
            // Only the XML, XSI and FN namespaces are supported. Any other namespace is rejected
            // with an IllegalArgumentException.
            throw new IllegalArgumentException(namespace.toString());
        }
    }

    private PreparedSchema getSchemaForXmlNamespace() {
        return getConfiguration().getSchemaForXmlNamespace();
    }

    private PreparedSchema getSchemaForXsiNamespace() {
        return getConfiguration().getSchemaForXsiNamespace();
    }

}

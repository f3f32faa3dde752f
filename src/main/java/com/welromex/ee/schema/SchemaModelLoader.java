/*
 * Rebuilds a PreparedSchema from an SCM XML document by receiving its parse events. Each element
 * start pushes a handler chosen by the parent handler from the child's local name. The handler
 * builds one schema component, registers it under its id attribute, and records each reference to
 * another component as a Fixup, or as a PendingEdge for state-machine edges, because the target
 * may appear later in the document. After the whole document is read and its checksum is checked,
 * load rebuilds complex types, resolves fixups and edges, then elaborates components and builds
 * the automata. A root uuid that names an already registered schema cuts the load short and
 * returns that schema.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.DeterminizedState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.sdoc.SelectionParser;
import com.welromex.ee.schema.sdoc.XSDAssert;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.packages.PackageLoaderHE;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class loads a schema from an SCM document
 */
public class SchemaModelLoader extends ProxyReceiver {

    /**
     * The constructor's Configuration, cast once; handlers use it through loader.config for the
     * name pool, the XSD version and schema registry lookups.
     */
    private final EnterpriseConfiguration config;
    /**
     * The schema being built, created in the constructor; load returns this same object, so one
     * loader yields one schema.
     */
    private final PreparedSchema schema;
    /**
     * Set at the start of load. The root handler's fn: schema copy uses it while parsing, so
     * events must arrive through load and not by some other route.
     */
    private SchemaCompiler compiler;
    /**
     * Maps each SCM id attribute to the component built for it. Fixups, pending edges and
     * makeTypeReference resolve references only through this map, and a repeated id keeps
     * whichever component was put last.
     */
    private final HashMap<String, SchemaComponent> components = new HashMap<>(100);
    /**
     * Namespaces of every declared component, gathered during parsing; load marks each one known
     * in the schema afterwards. Anonymous types contribute NamespaceUri.ANONYMOUS.
     */
    private final HashSet<NamespaceUri> targetNamespaces = new HashSet<>(10);
    /**
     * Model groups, which carry no id and so never enter components; load elaborates them in a
     * separate pass.
     */
    private final HashSet<SchemaComponent> anonComponents = new HashSet<>(100);
    /**
     * Machines read from finiteStateMachine children, keyed by the identity of their complex type
     * object and handed to rebuildComplexType; a type without such a child is rebuilt with null.
     */
    private final IdentityHashMap<UserComplexType, FiniteStateMachine> pendingCompilations = new IdentityHashMap<>();
    /**
     * Deferred references in document order, applied only after the whole document has been read
     * so that a component can refer to one declared after it.
     */
    private final List<Fixup> fixups = new ArrayList<>();
    /**
     * One handler per open SCM element; startElement pushes once and endElement pops once, so the
     * depth always matches the element nesting.
     */
    private final Stack<SCMNodeHandler> handlerStack = new Stack<>();
    /**
     * Edges of every machine, held back until all states and terms exist.
     */
    private final List<PendingEdge> pendingEdges = new ArrayList<>();
    /**
     * The root element's dmk attribute, or null. When it is set, load treats a checksum mismatch
     * as fatal even if the document carried no checksum.
     */
    private String dmk = null;

    /**
     * Events are forwarded to a Sink, so nothing passes downstream; the loader acts only through
     * the methods it overrides. The configuration must be an EnterpriseConfiguration, or the casts
     * fail with ClassCastException.
     */
    public SchemaModelLoader(Configuration config) {
        super(new Sink(config.makePipelineConfiguration()));
        ParseOptions options = config.getParseOptions()
                .withSchemaValidationMode(4);
        getPipelineConfiguration().setParseOptions(options);
        this.config = (EnterpriseConfiguration) config;
        this.schema = new PreparedSchema((EnterpriseConfiguration) config);
    }

    /**
     * Load the schema
     * @param source The SCM document containing the schema component model
     * @return the PreparedSchema object
     * @throws XPathException if the schema components are invalid
     */

    public PreparedSchema load(Source source) throws XPathException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setParseOptions(config.getParseOptions().withSchemaValidationMode(4));
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // Created before the document is sent because the root handler passes it to the fn: schema
        // copy while parsing is still under way.
        this.compiler = config.newSchemaCompiler();
        // The filter sits between the parser and this loader, so every event is checksummed before
        // a handler sees it; setCheckExistingChecksum makes it compare the result against a
        // checksum carried in the document.
        CheckSumFilter filter = new CheckSumFilter(this);
        filter.setCheckExistingChecksum(true);
        try {
            // Drives the whole handler tree: each element start and end reaches startElement and
            // endElement below. When this returns, every component, fixup and pending edge has
            // been recorded.
            Sender.send(source, filter, null);
        } catch (KnownSchemaException e) {
            return e.knownSchema;
        }
        // Trace: with no checksum found and no dmk the load goes on, whatever isChecksumCorrect
        // reports. A checksum that is present but wrong fails, and so does a wrong or missing
        // checksum when dmk was set.
        if (!filter.isChecksumCorrect() && (filter.isChecksumFound() || dmk != null)) {
            throw new XPathException("Invalid checksum in compiled schema file");
        }
        for (NamespaceUri ns : targetNamespaces) {
            schema.setNamespaceStatus(ns, PreparedSchema.NAMESPACE_KNOWN);
        }
        // Every named and every anonymous complex type is rebuilt with its machine from
        // pendingCompilations. This comes before the fixups because the open-content fixups read
        // the compiled type and its machine.
        for (SchemaType type : schema.getAllNamedTypes()) {
            if (type instanceof UserComplexType) {
                FiniteStateMachine fsm = pendingCompilations.get((UserComplexType) type);
                schema.rebuildComplexType((UserComplexType) type, fsm);
            }
        }
        for (SchemaType type : schema.getAllAnonymousTypes()) {
            if (type instanceof UserComplexType) {
                FiniteStateMachine fsm = pendingCompilations.get((UserComplexType) type);
                schema.rebuildComplexType((UserComplexType) type, fsm);
            }
        }
        try {
            // Fixups run in the order their elements appeared, so, for example, union member types
            // are added in the order they were listed.
            for (Fixup fixup : fixups) {
                fixup.apply(this);
            }
            // Edges are wired only now because a state number may refer to a state created later
            // in the same machine, and a term id may refer to a component declared anywhere in the
            // document.
            for (PendingEdge pe : pendingEdges) {
                DeterminizedState start = (DeterminizedState) pe.machine.getState(pe.fromState);
                DeterminizedState end = (DeterminizedState) pe.machine.getState(pe.toState);
                // The reserved term id ##afterMax comes from a state's afterMax attribute. It
                // becomes the state's max transition with a MaxOccursTerm, not an ordinary edge.
                if (pe.termId.equals("##afterMax")) {
                    Term term = Edge.MaxOccursTerm.getInstance();
                    Edge edge = new Edge();
                    edge.setTerm(term);
                    edge.setTargetState(end);
                    start.setMaxTransition(edge);
                } else {
                    // Any other term id must name a registered component. An element declaration
                    // becomes a specific transition, and any other term becomes a wildcard
                    // transition.
                    Term term = (Term) components.get(pe.termId);
                    if (term == null) {
                        throw new SchemaException("Unresolved reference to term " + pe.termId);
                    }
                    Edge edge = new Edge();
                    edge.setTargetState(end);
                    edge.setTerm(term);
                    if (term instanceof ElementDecl) {
                        start.addSpecificTransition(edge, compiler);
                    } else {
                        start.addWildcardTransition(compiler, edge);
                    }
                }
            }
            // The compiler receives the schema before substitution groups and elaboration, which
            // both work through the compiler.
            compiler.setPreparedSchema(schema);
            // Substitution-group heads were recorded by name during the fixups; only global
            // element declarations take part in this step.
            for (SchemaComponent o : components.values()) {
                if (o instanceof ElementDecl && ((ElementDecl) o).isGlobal()) {
                    ((ElementDecl) o).fixupSubstitutionGroup(compiler);
                }
            }
            // Elaboration runs over id-registered components first and then over model groups,
            // once every reference has been set.
            for (SchemaComponent o : components.values()) {
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) o).elaborate(compiler);
                }
            }
            for (SchemaComponent o : anonComponents) {
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) o).elaborate(compiler);
                }
            }
            // Attribute and element type maps are built for every compiled complex type before the
            // automata are made and checked.
            for (CompiledComplexType cct : schema.getCompiledComplexTypes()) {
                cct.makeContextDeterminedTypeMapForAttributes(schema);
                cct.makeContextDeterminedTypeMapForElements(schema);
            }
            compiler.makeAllAutomata();
            compiler.checkAllAutomata();
        } catch (SchemaException err) {
            throw new XPathException(err);
        }
        return schema;
    }

    /**
     * Returns the schema while parsing is still in progress too. ItemHandler and the open-content
     * fixups use it before load has finished.
     */
    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Notify the start of an element
     *
     * @param elemName              identifies the element name
     * @param type                  type annotation: if null, the default <code>xs:untyped</code> is used
     * @param attributes            the attributes of this element
     * @param namespaces            the in-scope namespaces of the element: a set of prefix-uri pairs
     * @param location              an object providing information about the module, line, and column where the node originated
     * @param properties            bit-significant properties of the element node. If there are no relevant
     *                              properties, zero is supplied. The definitions of the bits are in class {@link ReceiverOption}
     * @throws XPathException if an error occurs
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        SCMNodeHandler handler;
        // The document element always gets a SchemaHandler, whatever its name; each deeper element
        // gets the handler its parent picks from the local name.
        if (handlerStack.isEmpty()) {
            handler = new SchemaHandler();
        } else {
            handler = handlerStack.peek().handleChildElement(elemName.getLocalPart());
            // A null handler means the parent does not allow this child, so loading stops with the
            // child name and the parent handler class in the message.
            if (handler == null) {
                throw new XPathException("No handler defined for element " + elemName.getLocalPart() + " in " + handlerStack.peek().getClass().getName());
            }
        }
        // The loader is set before processElementStart and before the handler is asked about
        // children, so handlers can use loader from then on; their constructors run earlier and
        // cannot.
        handler.setSchemaModelLoader(this);
        // Pushed before processing so the handler is on top of the stack when its element's
        // children arrive.
        handlerStack.push(handler);
        try {
            handler.processElementStart(elemName.getLocalPart(), attributes, namespaces);
        } catch (KnownSchemaException kse) {
            throw kse;
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Whitespace between elements is ignored, but any other text fails: all SCM data is
        // carried in attributes and child elements.
        if (!Whitespace.isAllWhite(chars)) {
            throw new XPathException("Character content not allowed in SCM document");
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Pops the handler pushed by the matching startElement. Of the handlers here, only
        // ValueConstraintHandler does any work at this point, once all its item children have been
        // seen.
        SCMNodeHandler handler = handlerStack.pop();
        handler.processElementEnd();
    }


    /**
     * Abstract handler for different types of SCM element
     */

    private static abstract class SCMNodeHandler {

        /**
         * Set by startElement after the handler is constructed and before processElementStart.
         */
        protected SchemaModelLoader loader;

        public void setSchemaModelLoader(SchemaModelLoader loader){
            this.loader = loader;
        }

        /**
         * Reads one element's attributes and builds or updates a component; called once per
         * element.
         */
        public abstract void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException;

        /**
         * Returns a handler for a child element, or null if the child is not allowed. It is called
         * after this handler's processElementStart, so fields set there can be passed on to
         * children.
         */
        public abstract SCMNodeHandler handleChildElement(String localName);

        /**
         * Called when the element closes, after all its children have been handled.
         */
        public abstract void processElementEnd();
    }


    /**
     * Carries an already loaded schema out of the event pipeline to load; throwing it cuts parsing
     * short.
     */
    private static class KnownSchemaException extends SchemaException {
        public PreparedSchema knownSchema;

        public KnownSchemaException(PreparedSchema knownSchema){
            super("Schema already known");
            this.knownSchema = knownSchema;
        }
    }

    /**
     * Handler for the top-level schema element
     */
    private static class SchemaHandler extends SCMNodeHandler {

        public SchemaHandler() {
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            // A uuid already registered with the configuration ends the load at once, before any
            // component is built.
            String uuid = attributes.getValue("uuid");
            if (uuid != null) {
                PreparedSchema ps = loader.config.getSchemaForUuid(uuid);
                if (ps != null) {
                    throw new KnownSchemaException(ps);
                }
            }
            // Copy in the schema for the fn: namespace if the model imports it
            String importsFn = attributes.getValue("importFnNamespace");
            // Only the exact value true copies the fn: schema. Unlike toBoolean, neither 1 nor a
            // padded true is accepted.
            if (importsFn != null && importsFn.equals("true")) {
                PreparedSchema fn = loader.config.getSchemaForFnNamespace();
                fn.copyTo(loader.schema, loader.compiler);
            }
            String xsdVersion = attributes.getValue("xsdVersion");
            // Compared as strings against the configured XSD version: 1.1 against a configured 1.0
            // compares greater and fails, while an equal or lower value passes.
            if (xsdVersion != null &&
                    xsdVersion.compareTo(loader.config.getConfigurationProperty(Feature.XSD_VERSION)) > 0) {
                throw new SchemaException("Imported schema component model requires XSD version " + xsdVersion);
            }
            // Stored on the loader for the checksum check. The license id it registers is set on
            // the schema, where assertions compiled later read it.
            loader.dmk = attributes.getValue("dmk");
            if (loader.dmk != null){
                loader.schema.setLocalLicenseId(loader.config.registerLocalLicense(loader.dmk));
            }
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            SCMNodeHandler handler;
            // Top-level children. unique, key and keyref share one handler that switches on the
            // local name, and any other name yields null, which fails the load.
            switch (localName) {
                case "element":
                    handler = new ElementHandler();
                    break;
                case "attribute":
                    handler = new AttributeHandler();
                    break;
                case "complexType":
                    handler = new ComplexTypeHandler();
                    break;
                case "simpleType":
                    handler = new SimpleTypeHandler();
                    break;
                case "attributeGroup":
                    handler = new AttributeGroupHandler();
                    break;
                case "modelGroupDefinition":
                    handler = new ModelGroupDefinitionHandler();
                    break;
                case "notation":
                    handler = new NotationHandler();
                    break;
                case "wildcard":
                    handler = new WildcardHandler();
                    break;
                case "unique":
                case "key":
                case "keyref":
                    handler = new IdentityConstraintHandler();
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an element declaration
     */

    private static class ElementHandler extends SCMNodeHandler {

        private ElementDecl elementDecl;

        public ElementHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            SCMNodeHandler handler;
            // Each child handler receives elementDecl, which processElementStart has already set.
            switch (localName) {
                case "identityConstraint":
                    handler = new IdentityConstraintReferenceHandler(elementDecl);
                    break;
                case "substitutionGroupAffiliation":
                    handler = new SubstitutionGroupAffiliationHandler(elementDecl);
                    break;
                case "alternativeType":
                    handler = new AlternativeTypeHandler(elementDecl);
                    break;
                case "fixed":
                case "default":
                    handler = new ValueConstraintHandler(elementDecl, localName);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri targetNS = NamespaceUri.of(namespace);
            loader.targetNamespaces.add(targetNS);
            // Absent flags read as false through toBoolean.
            boolean isGlobal = toBoolean(attributes.getValue(NamespaceUri.NULL, "global"));
            boolean isNillable = toBoolean(attributes.getValue(NamespaceUri.NULL, "nillable"));
            boolean isAbstract = toBoolean(attributes.getValue(NamespaceUri.NULL, "abstract"));
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            String finalAtt = attributes.getValue(NamespaceUri.NULL, "final");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");
            // The allowed mask 19 is substitution, extension and restriction (16|2|1). For
            // example, block="extension substitution" gives 18, while list or union fails.
            int finalSet = parseFinalOrBlock("final", finalAtt, 19);
            String blockAtt = attributes.getValue(NamespaceUri.NULL, "block");
            int blockSet = parseFinalOrBlock("block", blockAtt, 19);
            elementDecl = new ElementDecl(config, isGlobal, null);
            elementDecl.setGeneratedId(id);
            // Registered by id so particles, substitution-group fixups and edge terms can reach
            // it.
            loader.components.put(id, elementDecl);
            elementDecl.setElementName(new StructuredQName("", targetNS, name));
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(isNillable);
            elementDecl.setBlock(blockSet);
            elementDecl.setFinalProhibitions(finalSet);
            // A default attribute gives a default constraint that holds only the lexical form; a
            // fixed or default child element sets a typed constraint later.
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(defaultValue));
                elementDecl.setValueConstraint(vc);
            }
            if (type != null) {
                // A leading # names a built-in type whose fingerprint is looked up in the name
                // pool in the XML Schema namespace, so #string looks up string there. Any other
                // value is an id resolved by a fixup, because the type may be declared further on.
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                    elementDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    loader.fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }
            // Only global declarations are added to the schema; local ones remain reachable only
            // through components.
            if (isGlobal) {
                loader.schema.addElementDecl(elementDecl);
            }
            // Every declaration, global or local, is entered as a member of its own substitution
            // group.
            loader.schema.addSubstitutionGroupMember(elementDecl, elementDecl);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a substitutionGroupAffiliation child of an element declaration
     */

    private static class SubstitutionGroupAffiliationHandler extends SCMNodeHandler {

        private final ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            // The head is resolved by id later; without a ref attribute the element has no effect.
            String head = attributes.getValue(NamespaceUri.NULL, "ref");
            if (head != null) {
                loader.fixups.add(new Fixup(elementDecl, head, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a type alternative (CTA) attached to an element declaration
     */

    private static class AlternativeTypeHandler extends SCMNodeHandler {
        private final ElementDecl elementDecl;

        public AlternativeTypeHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String xpathText = attributes.getValue(NamespaceUri.NULL, "test");
            String xmlBase = attributes.getValue(NamespaceUri.XML, "base");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            // A fresh evaluator for each alternative; its static context takes the nsContext,
            // defaultNamespace and xml:base attributes before the test is compiled, so prefixes in
            // the test resolve against that map.
            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = evaluator.getStaticContext();
            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setDefaultElementNamespace(NamespaceUri.of(defaultNamespace));
            env.setBaseURI(xmlBase);
            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            // The alternative keeps the base URI, default namespace and namespace map the
            // condition was compiled with, plus an empty parameter map.
            TypeAlternative alt = new TypeAlternative(loader.config, condition, xpathText);
            alt.setBaseURI(xmlBase);
            alt.setDefaultElementNamespace(NamespaceUri.of(defaultNamespace));
            alt.setNamespaceContext(nsMap);
            alt.setParameters(new HashMap<>());
            // The type attribute must be present: # marks a built-in, and anything else is an id
            // left for a fixup.
            if (type.startsWith("#")) {
                int fp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                alt.setTypeReference(new TypeReference(fp, loader.config, null));
            } else {
                loader.fixups.add(new Fixup(alt, type, FIXUP_ALTERNATIVE_TYPE));
            }
            // Alternatives are added to the element in document order.
            elementDecl.addTypeAlternative(alt);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a reference to an identity constraint within an element declaration
     */

    private static class IdentityConstraintReferenceHandler extends SCMNodeHandler {
        private final ElementDecl container;

        public IdentityConstraintReferenceHandler(ElementDecl container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            // The reference is attached to the element now, and its target is filled in by a fixup
            // because the constraint may be declared later.
            IdentityConstraintReference constraintRef = new IdentityConstraintReference();
            container.addIdentityConstraint(constraintRef);
            loader.fixups.add(new Fixup(constraintRef, ref, FIXUP_IDENTITY_CONSTRAINT_REF));
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an identity constraint declaration (unique, key or keyref constraint)
     */

    private static class IdentityConstraintHandler extends SCMNodeHandler {

        private IdentityConstraint identityConstraint;

        public IdentityConstraintHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            SelectorHandler handler;
            // selector and field share SelectorHandler, which tells them apart by local name; both
            // receive the constraint built in processElementStart.
            switch (localName) {
                case "selector":
                    handler = new SelectorHandler(identityConstraint);
                    break;
                case "field":
                    handler = new SelectorHandler(identityConstraint);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        @SuppressWarnings({"EnhancedSwitchMigration"})
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri targetNS = NamespaceUri.of(namespace);
            loader.targetNamespaces.add(targetNS);
            String key = attributes.getValue(NamespaceUri.NULL, "key");
            StructuredQName nameCode = new StructuredQName("", targetNS, name);
            // TODO: do we need to make the name prefix-independent?

            IdentityConstraint ic;
            // The local name picks the class, and only keyref adds a fixup, which resolves its key
            // attribute as the id of the referenced key. SchemaHandler routes only unique, key and
            // keyref here.
            switch (localName) {
                case "unique":
                    ic = new Unique();
                    loader.components.put(id, ic);
                    break;
                case "key":
                    ic = new Key();
                    loader.components.put(id, ic);
                    break;
                case "keyref":
                    ic = new KeyRef();
                    loader.components.put(id, ic);
                    loader.fixups.add(new Fixup(ic, key, FIXUP_KEYREF_KEY));
                    break;
                default:
                    throw new AssertionError("unknown IdentityConstraint " + localName);
            }
            ic.setConfiguration(loader.config);
            ic.setConstraintName(nameCode);
            this.identityConstraint = ic;
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an identity constraint selector or field
     */

    private static class SelectorHandler extends SCMNodeHandler {

        private final IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            String xpath = attributes.getValue(NamespaceUri.NULL, "xpath");
            // Fields and selectors are parsed alike except for the isField flag given to the
            // parser.
            boolean isField = localName.equals("field");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");
            NamespaceUri defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
            // The context resolves prefixes from nsContext and unprefixed element names against
            // defaultNamespace.
            IndependentContext env = new IndependentContext(loader.config);
            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setDefaultElementNamespace(defaultNamespaceUri);
            env.setXPathLanguageLevel(20);
            Pattern selector;
            try {
                // Parse errors become SchemaException.
                selector = new SelectionParser(env).parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            // Each field element adds one field in document order; the selector element sets the
            // constraint's selector.
            if (isField) {
                IdentityField idf = new IdentityField(xpath);
                idf.setSelection(selector);
                idf.setNamespaceContext(namespaces);
                idf.setXPathDefaultNamespace(defaultNamespaceUri);
                identityConstraint.addField(idf);
            } else {
                IdentitySelector ids = new IdentitySelector(xpath);
                ids.setSelection(selector);
                ids.setNamespaceContext(namespaces);
                ids.setXPathDefaultNamespace(defaultNamespaceUri);
                identityConstraint.setSelector(ids);
            }

        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an attribute declaration
     */

    private static class AttributeHandler extends SCMNodeHandler {

        private AttributeDecl attributeDecl;

        public AttributeHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // fixed and default children receive attributeDecl, which processElementStart has
            // already set.
            if (localName.equals("fixed") || localName.equals("default")) {
                return new ValueConstraintHandler(attributeDecl, localName);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            NamespaceUri namespace = NamespaceUri.of(attributes.getValue(NamespaceUri.NULL, "targetNamespace"));
            loader.targetNamespaces.add(namespace);
            StructuredQName attributeName = null;
            // Without a name attribute the component name stays null.
            if (name != null) {
                attributeName = new StructuredQName("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue(NamespaceUri.NULL, "global"));
            boolean isInheritable = toBoolean(attributes.getValue(NamespaceUri.NULL, "inheritable"));
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");
            attributeDecl = new AttributeDecl(loader.config, isGlobal);
            loader.components.put(id, attributeDecl);
            // A fingerprint is allocated in the name pool for the same namespace and local name.
            attributeDecl.setAttributeName(attributeName, loader.config.getNamePool().allocateFingerprint(namespace, name));
            attributeDecl.setInheritable(isInheritable);
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(defaultValue));
                attributeDecl.setValueConstraint(vc);
            }

            // Same rule as for elements: # means a built-in looked up now, anything else is an id
            // for a fixup.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, type.substring(1));
                    attributeDecl.setTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }
            // Only global declarations are added to the schema; attribute uses reach local ones by
            // id through components.
            if (isGlobal) {
                loader.schema.addAttributeDecl(attributeDecl);
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a complex type definition
     */

    private static class ComplexTypeHandler extends SCMNodeHandler {

        UserComplexType complexType;

        public ComplexTypeHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // Each child handler receives complexType, which processElementStart has already set.
            SCMNodeHandler handler;
            switch (localName) {
                case "openContent":
                    handler = new OpenContentHandler(complexType);
                    break;
                case "attributeUse":
                    handler = new AttributeUseHandler(complexType);
                    break;
                case "attributeWildcard":
                    handler = new AttributeWildcardHandler(complexType);
                    break;
                case "modelGroup":
                case "elementParticle":
                case "elementWildcard":
                case "modelGroupParticle":
                    handler = new ParticleHandler(complexType);
                    break;
                // The loader is passed explicitly because this constructor runs before
                // setSchemaModelLoader is called on the new handler.
                case "finiteStateMachine":
                    handler = new FiniteStateMachineHandler(complexType, loader);
                    break;
                case "assertion":
                    handler = new AssertionHandler(complexType);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);
            int fp;
            // An anonymous type uses its id as local name in NamespaceUri.ANONYMOUS; for example,
            // id t12 with no name gives local name t12 there and a fingerprint allocated for that
            // pair.
            if (name == null) {
                // anonymous type
                fp = loader.config.getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, id);
                name = id;
                namespaceUri = NamespaceUri.ANONYMOUS;
            } else {
                fp = loader.config.getNamePool().allocateFingerprint(namespaceUri, name);
            }
            loader.targetNamespaces.add(namespaceUri);
            String base = attributes.getValue(NamespaceUri.NULL, "base");
            String variety = attributes.getValue(NamespaceUri.NULL, "variety");
            boolean isAbstract = toBoolean(attributes.getValue(NamespaceUri.NULL, "abstract"));
            String derivation = attributes.getValue(NamespaceUri.NULL, "derivationMethod");
            String simpleType = attributes.getValue(NamespaceUri.NULL, "simpleType");
            complexType = new UserComplexType(config, null);
            // Starts with an empty combined attribute group; attribute uses and wildcards are
            // added later by child handlers.
            complexType.setEmptyCombinedAttributeGroup();
            loader.components.put(id, complexType);
            complexType.setTypeName(new StructuredQName("", namespaceUri, name), fp);
            // The base follows the same rule: # means a built-in resolved now, anything else is an
            // id resolved by a fixup.
            if (base != null) {
                if (base.startsWith("#")) {
                    int basefp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, base.substring(1));
                    complexType.setBaseTypeReference(new TypeReference(basefp, config, null));
                } else {
                    loader.fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }
            ComplexVariety varietyCode;
            // variety must be present: mixed, empty and simple map to their codes, and any other
            // value gives ELEMENT_ONLY.
            switch (variety) {
                case "mixed":
                    varietyCode = ComplexVariety.MIXED;
                    break;
                case "empty":
                    varietyCode = ComplexVariety.EMPTY;
                    break;
                case "simple":
                    varietyCode = ComplexVariety.SIMPLE;
                    break;
                default:
                    varietyCode = ComplexVariety.ELEMENT_ONLY;
                    break;
            }
            complexType.setVariety(varietyCode);
            complexType.setAbstract(isAbstract);
            complexType.setDerivationMethodName(derivation);
            // The simple content type follows the same # or fixup rule as the base.
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int typefp = config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, simpleType.substring(1));
                    complexType.setSimpleContentTypeReference(new TypeReference(typefp, config, null));
                } else {
                    loader.fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }
            // name can't be null here because anonymous types took their id, so the namespace
            // alone decides between named and anonymous registration.
            if (name != null && namespaceUri != NamespaceUri.ANONYMOUS) {
                loader.schema.addType(complexType);
            } else {
                loader.schema.addAnonymousType(complexType);
            }
            String blockAtt = attributes.getValue(NamespaceUri.NULL, "block");
            // Mask 3 allows only restriction and extension (1|2): #all gives 3, while
            // substitution, list or union fails.
            int blockSet = parseFinalOrBlock("block", blockAtt, 3);
            complexType.setBlock(blockSet);
            String finalAtt = attributes.getValue(NamespaceUri.NULL, "final");
            int finalSet = parseFinalOrBlock("final", finalAtt, 3);
            complexType.setFinalProhibitions(finalSet);
        }

        @Override
        public void processElementEnd() {
        }
    }


    /**
     * Handler for a simple type definition
     */

    private static class SimpleTypeHandler extends SCMNodeHandler {

        private UserSimpleType simpleType;

        public SimpleTypeHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // Which facet names are valid depends on the configured XSD version. assert also gets
            // a FacetHandler, which then routes its assertion child.
            if (Facet.isFacetName(localName, loader.config.getXsdVersion()) || localName.equals("assert")) {
                return new FacetHandler(simpleType);
            } else if (localName.equals("preprocess")) {
                return new PreprocessHandler(simpleType);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);
            int fingerprint;
            // Unnamed simple types are handled like anonymous complex types: id as local name in
            // the anonymous namespace.
            if (name == null) {
                // anonymous type
                fingerprint = config.getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, id);
                name = id;
                namespaceUri = NamespaceUri.ANONYMOUS;
            } else {
                fingerprint = loader.config.getNamePool().allocateFingerprint(namespaceUri, name);
            }
            loader.targetNamespaces.add(namespaceUri);
            String base = attributes.getValue(NamespaceUri.NULL, "base");
            String variety = attributes.getValue(NamespaceUri.NULL, "variety");
            String itemType = attributes.getValue(NamespaceUri.NULL, "itemType");
            String memberTypes = attributes.getValue(NamespaceUri.NULL, "memberTypes");
            // The variety must be atomic, list or union, and it picks the concrete class before
            // anything else is set.
            if ("atomic".equals(variety)) {
                simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }
            loader.components.put(id, simpleType);
            simpleType.setTypeName(new StructuredQName("", namespaceUri, name), fingerprint);
            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, base.substring(1));
                    simpleType.setBaseTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }
            // An itemType only fits a list variety, since it is cast to UserListType, either at
            // once for # or later in the fixup.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = loader.config.getNamePool().getFingerprint(NamespaceUri.SCHEMA, itemType.substring(1));
                    ((UserListType) simpleType).setItemTypeReference(new TypeReference(fp, loader.config, null));
                } else {
                    loader.fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }
            // Member types are split on whitespace into one fixup each; for example, "t1 #int t2"
            // gives three fixups, applied to the union in that order.
            if (memberTypes != null) {
                StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r");
                while (st.hasMoreTokens()) {
                    String memberType = st.nextToken();
                    loader.fixups.add(new Fixup(simpleType, memberType, FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                }
            }
            // As with complex types, the namespace alone decides between anonymous and named
            // registration.
            if (namespaceUri == NamespaceUri.ANONYMOUS) {
                loader.schema.addAnonymousType(simpleType);
            } else {
                loader.schema.addType(simpleType);
            }

        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an attribute group declaration
     */

    private static class AttributeGroupHandler extends SCMNodeHandler {

        private AttributeGroupDecl group;

        public AttributeGroupHandler() {
        }

        /**
         * The group is created here and not in the constructor because it needs the configuration,
         * reachable only once the loader is set; startElement sets it before processElementStart
         * and before any child.
         */
        @Override
        public void setSchemaModelLoader(SchemaModelLoader loader) {
            super.setSchemaModelLoader(loader);
            this.group = new AttributeGroupDecl(loader.config);
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // Children attach to the group created when the loader was set.
            SCMNodeHandler handler;
            switch (localName) {
                case "attributeUse":
                    handler = new AttributeUseHandler(group);
                    break;
                case "attributeWildcard":
                    handler = new AttributeWildcardHandler(group);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri targetNS = NamespaceUri.of(namespace);
            loader.targetNamespaces.add(targetNS);
            // An unnamed group gets a null name but is still registered by id and added to the
            // schema.
            StructuredQName nameCode = null;
            if (name != null) {
                nameCode = new StructuredQName("", targetNS, name);
            }
            loader.components.put(id, group);
            group.setAttributeGroupName(nameCode);
            loader.schema.addAttributeGroup(group);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a notation declaration
     */

    private static class NotationHandler extends SCMNodeHandler {
        public NotationHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            Notation notation = new Notation(loader.config, null);
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri targetNS = NamespaceUri.of(namespace);
            loader.targetNamespaces.add(targetNS);
            StructuredQName nameCode;
            // An unnamed notation takes prefix anon and its id as local name in the anonymous
            // namespace.
            if (name == null) {
                nameCode = new StructuredQName("anon", NamespaceUri.ANONYMOUS, id);
            } else {
                nameCode = new StructuredQName("", targetNS, name);
            }
            notation.setNotationName(nameCode);
            String systemId = attributes.getValue(NamespaceUri.NULL, "systemId");
            notation.setNotationSystemId(systemId);
            String publicId = attributes.getValue(NamespaceUri.NULL, "publicId");
            notation.setNotationPublicId(publicId);
            loader.components.put(id, notation);
            loader.schema.addNotation(notation);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a model group definition
     */

    private static class ModelGroupDefinitionHandler extends ModelGroupHandler {

        public ModelGroupDefinitionHandler() {
        }

        /**
         * Child handling is inherited from ModelGroupHandler; setting group here makes the
         * definition the container for its particle children. No referrer is set, because the
         * definition itself is the registered component.
         */
        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            String name = attributes.getValue(NamespaceUri.NULL, "name");
            String namespace = attributes.getValue(NamespaceUri.NULL, "targetNamespace");
            NamespaceUri namespaceUri = NamespaceUri.of(namespace);
            loader.targetNamespaces.add(namespaceUri);
            StructuredQName modelGroupName = new StructuredQName("", namespaceUri, name);
            ModelGroupDefinition mgd = new ModelGroupDefinition(loader.config, null);
            mgd.setModelGroupName(modelGroupName);
            loader.components.put(id, mgd);
            loader.schema.addGroup(mgd);
            this.group = mgd;
        }
    }

    /**
     * Handler for an attribute use declaration
     */

    private static class AttributeUseHandler extends SCMNodeHandler {

        private final SchemaComponent container;
        private AttributeUse attributeUse;

        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // fixed and default children receive attributeUse, which processElementStart has
            // already set.
            if (localName.equals("fixed") || localName.equals("default")) {
                return new ValueConstraintHandler(attributeUse, localName);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            boolean required = toBoolean(attributes.getValue(NamespaceUri.NULL, "required"));
            boolean isInheritable = toBoolean(attributes.getValue(NamespaceUri.NULL, "inheritable"));
            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            String defaultValue = attributes.getValue(NamespaceUri.NULL, "default");
            attributeUse = new AttributeUse(loader.config);
            // The inheritable flag is passed on as 1 or 0.
            attributeUse.setInheritable(isInheritable ? 1 : 0);
            // A non-complex-type container is cast to an attribute group. The use is attached
            // before its declaration is resolved.
            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addNonInheritedAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl) container).addAttributeUse(attributeUse);
            }
            // An absent required attribute reads as false, which gives OPTIONAL.
            attributeUse.setUse(required ? Optionality.REQUIRED : Optionality.OPTIONAL);
            if (defaultValue != null) {
                ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(defaultValue));
                attributeUse.setValueConstraint(vc);
            }
            // ref is the id of the attribute declaration; the fixup sets both the target and its
            // component name.
            loader.fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a facet declaration
     */

    private static class FacetHandler extends SCMNodeHandler {

        private final UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // Only assertion children are accepted, and they attach to the simple type itself as
            // assertion facets.
            if (localName.equals("assertion")) {
                return new AssertionHandler(simpleType);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            // An assert element builds no facet here; its assertion child builds it.
            if (!localName.equals("assert")) {
                String value = attributes.getValue(NamespaceUri.NULL, "value");
                Facet facet = Facet.makeFacet(localName, value, loader.config, namespaces);
                String fixed = attributes.getValue(NamespaceUri.NULL, "fixed");
                if (fixed != null) {
                    facet.setFixed(toBoolean(fixed));
                }
                // Pattern facets are marked not to merge, given their flags when present, and
                // compiled at once.
                if (facet instanceof PatternFacet) {
                    ((PatternFacet) facet).setDoNotMerge(true);
                    String flags = attributes.getValue(NamespaceUri.NULL, "flags");
                    if (flags != null) {
                        ((PatternFacet) facet).setFlags(flags);
                    }
                    ((PatternFacet) facet).compile(null);
                }
                simpleType.addFacet(facet);
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for preprocess facet declaration
     */

    private static class PreprocessHandler extends SCMNodeHandler {

        private final PreprocessFacet facet;

        /**
         * The facet is created and added in the constructor, so it exists before any child
         * arrives; its first assertion child becomes the action and the second the reverse action.
         */
        public PreprocessHandler(UserSimpleType simpleType) {
            facet = new PreprocessFacet();
            simpleType.addFacet(facet);
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("assertion")) {
                return new AssertionHandler(facet);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String fixed = attributes.getValue(NamespaceUri.NULL, "fixed");
            // fixed is set only when present, so an absent attribute leaves the facet's own
            // setting.
            if (fixed != null) {
                facet.setFixed(toBoolean(fixed));
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a particle
     */

    private static class ParticleHandler extends SCMNodeHandler {

        private final SchemaComponent container;
        private Particle particle;


        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // sequence, choice and all each nest a model group whose referrer is this particle,
            // which the cast requires to be a ModelGroupParticle.
            ModelGroupHandler handler;
            switch (localName) {
                case "sequence":
                    handler = new ModelGroupHandler((ModelGroupParticle) particle);
                    break;
                case "choice":
                    handler = new ModelGroupHandler((ModelGroupParticle) particle);
                    break;
                case "all":
                    handler = new ModelGroupHandler((ModelGroupParticle) particle);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            EnterpriseConfiguration config = loader.config;
            switch (localName) {
                case "elementParticle":
                    particle = new ElementParticle(config, null);
                    break;
                case "elementWildcard":
                    particle = new ElementWildcard(config);
                    break;
                case "modelGroupParticle":
                    particle = new ModelGroupParticle(config, null);
                    break;
                default:
                    throw new SchemaException("Unknown kind of particle " + localName);
            }
            // minOccurs defaults to 1 and is trimmed before parsing; a non-integer value throws
            // NumberFormatException.
            String minOccursAtt = attributes.getValue(NamespaceUri.NULL, "minOccurs");
            int minOccurs = 1;
            if (minOccursAtt != null) {
                minOccurs = Integer.parseInt(minOccursAtt.trim());
            }
            particle.setMinOccurs(minOccurs);
            String maxOccursAtt = attributes.getValue(NamespaceUri.NULL, "maxOccurs");
            // maxOccurs is -1 both when the attribute is absent and when it is unbounded; for
            // example, " 3 " gives 3, while unbounded or no attribute gives -1.
            int maxOccurs = -1;
            if (maxOccursAtt != null) {
                maxOccursAtt = maxOccursAtt.trim();
                if (!maxOccursAtt.equals("unbounded")) {
                    maxOccurs = Integer.parseInt(maxOccursAtt);
                }
            }
            particle.setMaxOccurs(maxOccurs);
            // Element particles and element wildcards always record a fixup for ref. A model group
            // particle records one only when ref is present; otherwise its nested model group sets
            // the target.
            if (particle instanceof ElementParticle) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                loader.fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                if (ref != null) {
                    loader.fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                String ref = attributes.getValue(NamespaceUri.NULL, "ref");
                loader.fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_WILDCARD_REF));
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }
            // Inside a model group the particle is appended in document order; directly under a
            // complex type it becomes the type's particle.
            if (container instanceof ModelGroup) {
                ((ModelGroup) container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType) container).setParticle(particle);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a model group
     */

    private static class ModelGroupHandler extends SCMNodeHandler {

        /**
         * The particle whose target this group becomes, or null when the handler is the base of a
         * definition handler.
         */
        private final ModelGroupParticle referrer;
        protected ModelGroup group;

        public ModelGroupHandler() {
            this.referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            // All three particle kinds are built by ParticleHandler with the current group as
            // their container.
            ParticleHandler handler;
            switch (localName) {
                case "elementParticle":
                    handler = new ParticleHandler(group);
                    break;
                case "elementWildcard":
                    handler = new ParticleHandler(group);
                    break;
                case "modelGroupParticle":
                    handler = new ParticleHandler(group);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            // The local name picks the compositor. The group has no id, so it goes into
            // anonComponents for elaboration, not into components.
            switch (localName) {
                case "sequence":
                    group = new SequenceModelGroup();
                    break;
                case "choice":
                    group = new ChoiceModelGroup();
                    break;
                case "all":
                    group = new AllModelGroup();
                    break;
                default:
                    throw new SchemaException("Unknown kind of model group " + localName);
            }
            if (referrer != null) {
                referrer.setTarget(group);
            }
            loader.anonComponents.add(group);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an assertion
     */

    private static class AssertionHandler extends SCMNodeHandler {

        /**
         * A UserComplexType, UserSimpleType or PreprocessFacet; the assertion is still built for
         * any other object but attached nowhere.
         */
        private final Object container;

        public AssertionHandler(Object container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            String xpathText = attributes.getValue(NamespaceUri.NULL, "test");
            String xmlBase = attributes.getValue(NamespaceUri.XML, "base");
            String defaultNamespace = attributes.getValue(NamespaceUri.NULL, "defaultNamespace");
            NamespaceUri defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
            String sweep = attributes.getValue(NamespaceUri.NULL, "sweep");
            XPathEvaluator evaluator;
            // Complex type assertions use the evaluator from XSDAssert; all others use a plain
            // evaluator.
            if (container instanceof UserComplexType) {
                evaluator = new XSDAssert.CustomizedXPath(loader.config);
            } else {
                evaluator = new XPathEvaluator(loader.config);
            }
            IndependentContext env = evaluator.getStaticContext();
            String nsContext = attributes.getValue(NamespaceUri.NULL, "nsContext");
            NamespaceMap nsMap = PackageLoaderHE.fromExportedNamespaces(nsContext);
            env.setNamespaceResolver(nsMap);
            env.setBaseURI(xmlBase);
            env.setDefaultElementNamespace(defaultNamespaceUri);
            // The schema's local license id was set by the root handler, whose element always
            // starts before any assertion.
            env.getPackageData().setLocalLicenseId(loader.schema.getLocalLicenseId());
            env.setSchemaAware(true);

            // && binds tighter than ||, so this is true for any simple type, or for a complex type
            // with simple content.
            boolean isSimple = container instanceof UserSimpleType ||
                    container instanceof UserComplexType && ((UserComplexType) container).isSimpleContent();
            XPathVariable valueVariable = null;
            // $value is declared for simple content and preprocess facets, and also whenever the
            // test text contains the substring $value; test="count(*) gt 0" on an element-only
            // type declares none. It must be declared before compiling so the reference resolves.
            if (isSimple || container instanceof PreprocessFacet || xpathText.contains("$value")) {
                valueVariable = env.declareVariable(NamespaceUri.NULL, "value");
            }
            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            Assertion assertion = new Assertion(loader.config, condition, valueVariable, new HashMap<>(), xpathText);
            assertion.setStaticContext(env);
            if (sweep != null) {
                // The sweep name must match a Sweep constant exactly, or valueOf throws
                // IllegalArgumentException.
                assertion.setSweep(Sweep.valueOf(sweep));
            }
            // Only complex-type assertions without a sweep return failing nodes.
            assertion.setReturnsFailingNodes(container instanceof UserComplexType && sweep == null);
            if (container instanceof UserComplexType) {
                ((UserComplexType) container).addAssertion(assertion);
            } else if (container instanceof UserSimpleType) {
                UserSimpleType ust = (UserSimpleType) container;
                AssertionFacet facet = new AssertionFacet(assertion);
                ust.addFacet(facet);
            } else if (container instanceof PreprocessFacet) {
                PreprocessFacet ppf = (PreprocessFacet) container;
                // The first assertion child becomes the action and any later one the reverse
                // action, so document order decides which is which.
                if (ppf.getAction() == null) {
                    ppf.setAction(assertion);
                } else {
                    ppf.setReverseAction(assertion);
                }
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an openContent definition
     */

    private static class OpenContentHandler extends SCMNodeHandler {

        private final UserComplexType container;

        public OpenContentHandler(UserComplexType container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String mode = attributes.getValue(NamespaceUri.NULL, "mode");
            String wildcardRef = attributes.getValue(NamespaceUri.NULL, "wildcard");
            // mode must be present: suffix picks the suffix fixup and any other value the
            // interleave one. wildcard holds the id of a top-level wildcard.
            if (mode.equals("suffix")) {
                loader.fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX));
            } else {
                loader.fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE));
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an attribute wildcard
     */

    private static class AttributeWildcardHandler extends SCMNodeHandler {

        private final SchemaComponent container;

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            // The wrapper is attached to its container now, and its wildcard is filled in later by
            // a fixup from the ref id.
            AttributeWildcard awc = new AttributeWildcard((EnterpriseConfiguration) loader.getConfiguration());
            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl) container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType) container).setNonInheritedAnyAttribute(awc);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }

            String ref = attributes.getValue(NamespaceUri.NULL, "ref");
            loader.fixups.add(new Fixup(awc, ref, FIXUP_ATTRIBUTE_WILDCARD_REF));
        }

        @Override
        public void processElementEnd() {
        }
    }


    /**
     * Handler for a fixed/default value constraint
     */

    private static class ValueConstraintHandler extends SCMNodeHandler {

        private final SchemaComponent container;
        /**
         * Typed values from item children, in document order.
         */
        private final ArrayList<AtomicValue> atomicValues = new ArrayList<>(4);
        private String lexicalForm;
        /**
         * Local name of the constraint element, fixed or default.
         */
        private final String variety;

        public ValueConstraintHandler(SchemaComponent container, String variety) {
            this.container = container;
            this.variety = variety;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("item")) {
                return new ItemHandler(this);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            lexicalForm = attributes.getValue(NamespaceUri.NULL, "lexicalForm");
        }

        @Override
        public void processElementEnd() {
            AtomicSequence v;
            // A single item is used as the value itself; zero or several go into an AtomicArray,
            // so two items give a two-value sequence and none gives an empty one.
            if (atomicValues.size() == 1) {
                v = atomicValues.get(0);
            } else {
                v = new AtomicArray(atomicValues);
            }
            // Only containers that implement ComponentWithValueConstraint take the constraint; the
            // lexical form is kept tidied as given, or null when absent.
            if (container instanceof ComponentWithValueConstraint) {
                ValueConstraint.Variety var = variety.equals("fixed") ? ValueConstraint.Variety.FIXED : ValueConstraint.Variety.DEFAULT;
                ValueConstraint vc = new ValueConstraint(var, lexicalForm == null ? null : StringView.tidy(lexicalForm));
                vc.setValue(v);
                ((ComponentWithValueConstraint) container).setValueConstraint(vc);
            }
        }

        /**
         * Called by ItemHandler children before this handler's processElementEnd runs.
         */
        public void appendAtomicValue(AtomicValue item) {
            atomicValues.add(item);
        }
    }

    /**
     * Handler for a value within a value constraint
     */

    private static class ItemHandler extends SCMNodeHandler {

        private final ValueConstraintHandler container;

        public ItemHandler(ValueConstraintHandler container) {
            this.container = container;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            String type = attributes.getValue(NamespaceUri.NULL, "type");
            // The type attribute names a built-in atomic type after its first character, looked up
            // in the schema being built; for example, #decimal looks up decimal.
            BuiltInAtomicType t = (BuiltInAtomicType) loader.getSchema().getSchemaType(
                    new StructuredQName("", NamespaceUri.SCHEMA, type.substring(1)));
            String value = attributes.getValue(NamespaceUri.NULL, "value");
            String namespaceAtt = attributes.getValue(NamespaceUri.NULL, "namespace");
            AtomicValue typedValue;
            try {
                // Without a namespace attribute the value is converted by the type's own rules and
                // only its first item is kept.
                if (namespaceAtt == null) {
                    typedValue = t.getTypedValue(StringView.tidy(value), null, loader.config.getConversionRules()).head();
                } else {
                    NamespaceUri namespace = NamespaceUri.of(namespaceAtt);
                    // With a namespace attribute the value is a lexical QName split into prefix
                    // and local part, so a:b gives a and b; only QName and NOTATION are expected
                    // here.
                    String[] parts = NameChecker.getQNameParts(value);
                    if (t.equals(BuiltInAtomicType.QNAME)) {
                        typedValue = new QNameValue(parts[0], namespace, parts[1]);
                    } else if (t.equals(BuiltInAtomicType.NOTATION)) {
                        typedValue = new NotationValue(parts[0], namespace, parts[1]);
                    } else {
                        throw new AssertionError("Unknown namespace-sensitive type " + type);
                    }
                }
            } catch (QNameException | XPathException e) {
                throw new SchemaException(e);
            }
            // Values are appended in document order, which becomes the order of the sequence.
            container.appendAtomicValue(typedValue);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a wildcard
     */

    private static class WildcardHandler extends SCMNodeHandler {

        public WildcardHandler() {
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) throws SchemaException {
            Wildcard wildcard = new Wildcard((EnterpriseConfiguration) loader.getConfiguration());
            String id = attributes.getValue(NamespaceUri.NULL, "id");
            // Only wildcards with an id are registered, so only those can be referenced by
            // particles or open content.
            if (id != null) {
                loader.components.put(id, wildcard);
            }
            String processContents = attributes.getValue(NamespaceUri.NULL, "processContents");
            wildcard.setProcessContents(processContents);
            String constraint = attributes.getValue(NamespaceUri.NULL, "constraint");
            // constraint must be present. any leaves the wildcard as created, not adds each listed
            // namespace as disallowed, and enumeration starts from none allowed and adds each
            // listed one.
            switch (constraint) {
                case "any":
                    // no action
                    break;
                case "not": {
                    String namespaceList = attributes.getValue(NamespaceUri.NULL, "namespaces");
                    StringTokenizer st = new StringTokenizer(namespaceList, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        // ##local stands for no namespace; for example, "##local urn:x" gives the
                        // null namespace and urn:x.
                        wildcard.addDisallowedNamespace(ns.equals("##local") ? NamespaceUri.NULL : NamespaceUri.of(ns));
                    }
                    break;
                }
                case "enumeration": {
                    wildcard.setNoNamespacesAllowed();
                    String namespaceList = attributes.getValue(NamespaceUri.NULL, "namespaces");
                    StringTokenizer st = new StringTokenizer(namespaceList, " \t\n\r");
                    while (st.hasMoreTokens()) {
                        String ns = st.nextToken();
                        wildcard.addAllowedNamespace(ns.equals("##local") ? NamespaceUri.NULL : NamespaceUri.of(ns));
                    }
                    break;
                }
                default:
                    throw new SchemaException("Unknown wildcard constraint " + constraint);
            }
            String disallowedQNames = attributes.getValue(NamespaceUri.NULL, "notQName");
            if (disallowedQNames != null) {
                NamePool pool = loader.getNamePool();
                StringTokenizer st = new StringTokenizer(disallowedQNames, " \r\t\n");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // ##defined and ##definedSibling set flags instead of naming a QName.
                    if ("##defined".equals(token)) {
                        wildcard.setDisallowDefinedNames(true);
                    } else if ("##definedSibling".equals(token)) {
                        wildcard.setDisallowDefinedSiblings(true);
                    } else {
                        // Other tokens are Clark names such as {urn:x}a; only the low 20 bits of
                        // the allocated code are stored.
                        int nc = pool.allocateClarkName(token);
                        wildcard.addDisallowedQName(nc & 0xfffff);
                    }
                }
            }

        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a finite state machine
     */

    private static class FiniteStateMachineHandler extends SCMNodeHandler {

        private final FiniteStateMachine fsm;

        public FiniteStateMachineHandler(UserComplexType complexType, SchemaModelLoader loader) {
            // Created and registered in the constructor, before any state child, so states attach
            // to it and load finds it when rebuilding this complex type.
            fsm = new FiniteStateMachine(complexType, true);
            loader.pendingCompilations.put(complexType, fsm);
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {

        }

        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for a state within a finite state machine
     */

    private static class FiniteStateMachineStateHandler extends SCMNodeHandler {

        private final FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            if (localName.equals("edge")) {
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            // nr 0 reuses the machine's initial state, and any other value creates a new state on
            // the machine; nr must be an integer when afterMax is present.
            String stateNumber = attributes.getValue(NamespaceUri.NULL, "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            if (stateNumber.equals("0")) {
                state = (DeterminizedState) fsm.getInitialState();
            } else {
                state = new DeterminizedState(fsm);
            }
            String isFinal = attributes.getValue(NamespaceUri.NULL, "final");
            // An absent final attribute reads as false.
            state.setFinalState(toBoolean(isFinal));
            String min = attributes.getValue(NamespaceUri.NULL, "minOccurs");
            String max = attributes.getValue(NamespaceUri.NULL, "maxOccurs");
            // Limits are set only when both bounds are present, and unbounded maps to
            // Particle.UNBOUNDED.
            if (min != null && max != null) {
                state.setLimits(Integer.parseInt(min), max.equals("unbounded") ? Particle.UNBOUNDED : Integer.parseInt(max));
            }
            String afterMax = attributes.getValue(NamespaceUri.NULL, "afterMax");
            // An afterMax state number becomes a pending edge from this state's nr with the
            // reserved term id, resolved in load.
            if (afterMax != null) {
                PendingEdge leavingEdge = new PendingEdge();
                leavingEdge.machine = fsm;
                leavingEdge.termId = "##afterMax";
                leavingEdge.fromState = Integer.parseInt(stateNumber);
                leavingEdge.toState = Integer.parseInt(afterMax);
                loader.pendingEdges.add(leavingEdge);
            }
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * Handler for an edge within a finite state machine
     */

    private static class FiniteStateMachineEdgeHandler extends SCMNodeHandler {

        private final FiniteStateMachineHandler fsm;
        private final DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsm, DeterminizedState state) {
            this.fsm = fsm;
            this.state = state;
        }

        @Override
        public SCMNodeHandler handleChildElement(String localName) {
            return null;
        }

        @Override
        public void processElementStart(String localName, AttributeMap attributes, NamespaceMap namespaces) {
            String term = attributes.getValue(NamespaceUri.NULL, "term");
            // to must be an integer. The term id and target state are only recorded here, since
            // either may not exist yet.
            int targetState = Integer.parseInt(attributes.getValue(NamespaceUri.NULL, "to"));
            PendingEdge pe = new PendingEdge();
            pe.machine = fsm.getFiniteStateMachine();
            // The source is the state of the enclosing state handler.
            pe.fromState = state.getStateNumber();
            pe.toState = targetState;
            pe.termId = term;
            loader.pendingEdges.add(pe);
        }

        @Override
        public void processElementEnd() {
        }
    }

    /**
     * One unresolved transition: the machine, the source and target state numbers, and either a
     * component id or ##afterMax.
     */
    private static class PendingEdge {
        public FiniteStateMachine machine;
        public int fromState;
        public int toState;
        public String termId;
    }

    /**
     * Null gives false; after trimming only 1 and true give true, so TRUE or yes read as false.
     */
    private static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equals("1") || s.equals("true");
    }


    /**
     * Parse a {@code final} or {@code block} attribute of schema elements.<br>
     * This parses <output>#all</output>, or a space-separated list of
     * <output>substitution</output>, <output>extension</output>, <output>restriction</output>,
     * <output>list</output> and <output>union</output>, returning these as a bit-string
     * of derivation values.
     *
     * @param attrName   - the name of the attribute - for use in constructing
     *                   error messages
     * @param finalValue - the value of the attribute
     * @param allowed    - The possible bits that can be set in this case of final or
     *                   block.
     * @return the bit-set as an integer
     * @throws net.sf.saxon.type.SchemaException if an invalid value is found
     */
    public static int parseFinalOrBlock(String attrName, String finalValue, int allowed)
            throws SchemaException {
        // An absent attribute sets no bits.
        if (finalValue == null) {
            return 0;
        }
        // #all returns the whole allowed mask, 19 for elements, but only when it is the entire
        // trimmed value; mixed with other tokens it fails as an unknown token.
        if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        } else {
            int result = 0;
            // Otherwise each whitespace-separated token adds its bit, and an empty value yields 0.
            StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int v;
                switch (token) {
                    case "substitution":
                        v = 16;
                        break;
                    case "extension":
                        v = 2;
                        break;
                    case "restriction":
                        v = 1;
                        break;
                    case "list":
                        v = 8;
                        break;
                    case "union":
                        v = 4;
                        break;
                    default:
                        throw new SchemaException(
                                "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, 4));
                }
                // A known token outside the mask fails; for example, union with mask 3 gives 4 &
                // ~3 = 4, which is not zero.
                if ((v & ~allowed) != 0) {
                    String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, 4) + " is not allowed here";
                    throw new SchemaException(err);
                }
                // Repeating a token is harmless because OR sets a bit only once.
                result |= v;
            }
            return result;
        }
    }

    /**
     * Fixup kinds, compared only in Fixup.apply; a kind that matches no case does nothing.
     */
    private static final int FIXUP_ELEMENT_TYPE = 1;
    private static final int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;
    private static final int FIXUP_ATTRIBUTE_TYPE = 11;
    private static final int FIXUP_ALTERNATIVE_TYPE = 12;
    private static final int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21;
    private static final int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX = 23;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE = 24;
    private static final int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;
    private static final int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private static final int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;
    private static final int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private static final int FIXUP_ATTRIBUTE_WILDCARD_REF = 42;
    private static final int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private static final int FIXUP_ELEMENT_WILDCARD_REF = 52;
    private static final int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;
    private static final int FIXUP_KEYREF_KEY = 62;
    private static final int FIXUP_IDENTITY_CONSTRAINT_REF = 63;


    /**
     * One deferred reference: the object to update, the id of its target, and the kind that picks
     * the setter.
     */
    private static class Fixup {
        private final Object source;
        private final String targetId;
        private final int property;

        public Fixup(Object source, String targetId, int property) {
            this.source = source;
            this.targetId = targetId;
            this.property = property;
        }

        public void apply(SchemaModelLoader loader) {
            // Each case resolves its id through components or makeTypeReference, so the id must
            // name a registered component of the cast type, or the cast or call fails.
            switch (property) {
                case FIXUP_ELEMENT_TYPE:
                    ((ElementDecl) source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP:
                    // The head is stored by component name, not as an object; load later runs
                    // fixupSubstitutionGroup on global declarations.
                    ElementDecl head = (ElementDecl) loader.components.get(targetId);
                    ((ElementDecl) source).addSubstitutionGroupHead(head.getComponentName());
                    break;
                case FIXUP_ATTRIBUTE_TYPE:
                    ((AttributeDecl)source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_ALTERNATIVE_TYPE:
                    ((TypeAlternative)source).setTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_BASE_TYPE:
                    ((UserComplexType)source).setBaseTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE:
                    ((UserComplexType)source).setSimpleContentTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX:
                    // Open content also updates the machine of the compiled type when it has one:
                    // suffix passes false and interleave passes true.
                    Wildcard wildcard = (Wildcard)loader.components.get(targetId);
                    UserComplexType type = (UserComplexType)source;
                    type.setOpenContentWildcard(wildcard, "suffix", true);
                    CompiledComplexType cct = loader.getSchema().getCompiledComplexType(type);
                    FiniteStateMachine fsm = cct.getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, false);
                    }
                    break;
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE:
                    wildcard = (Wildcard)loader.components.get(targetId);
                    type = (UserComplexType)source;
                    type.setOpenContentWildcard(wildcard, "interleave", true);
                    cct = loader.getSchema().getCompiledComplexType(type);
                    fsm = cct.getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, true);
                    }
                    break;
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE:
                    ((UserListType)source).setItemTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE:
                    ((UserUnionType)source).addMemberTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_BASE_TYPE:
                    ((UserSimpleType)source).setBaseTypeReference(loader.makeTypeReference(targetId));
                    break;
                case FIXUP_ATTRIBUTE_USE_DECLARATION:
                    // Attribute uses, element particles and model group particles get both the
                    // target object and its name.
                    SchemaComponent target = loader.components.get(targetId);
                    ((AttributeUse)source).setTarget(target);
                    ((AttributeUse)source).setTargetComponentName(((AttributeDecl)target).getComponentName());
                    break;
                case FIXUP_ATTRIBUTE_WILDCARD_REF:
                    ((AttributeWildcard)source).setWildcard((Wildcard)loader.components.get(targetId));
                    break;
                case FIXUP_ELEMENT_PARTICLE_REF:
                    target = loader.components.get(targetId);
                    ((ElementParticle) source).setTarget(target);
                    ((ElementParticle)source).setTargetComponentName(((ElementDecl)target).getComponentName());
                    break;
                case FIXUP_ELEMENT_WILDCARD_REF:
                    ((ElementWildcard) source).setWildcard((Wildcard)loader.components.get(targetId));
                    break;
                case FIXUP_MODEL_GROUP_PARTICLE_REF:
                    target = loader.components.get(targetId);
                    ((ModelGroupParticle) source).setTarget(target);
                    ((ModelGroupParticle)source).setTargetComponentName(((ModelGroupDefinition)target).getModelGroupName());
                    break;
                case FIXUP_KEYREF_KEY:
                    // A keyref gets the key object and also its constraint name.
                    IdentityConstraint target2 = (IdentityConstraint)loader.components.get(targetId);
                    ((KeyRef)source).setTargetKey(target2);
                    ((KeyRef)source).setTargetComponentName(target2.getConstraintName());
                    break;
                case FIXUP_IDENTITY_CONSTRAINT_REF:
                    target2 = (IdentityConstraint)loader.components.get(targetId);
                    ((IdentityConstraintReference)source).setTarget(target2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a reference that is already resolved. A # id is looked up as a built-in by local
     * name, so #int gives the built-in int, and any other id must name a type in components. The
     * fingerprint and target both come from that one type.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
            // built-in types are referred to by local name with a "#" prefix
            SchemaType builtInType = BuiltInType.getSchemaTypeByLocalName(targetId.substring(1));
            TypeReference ref = new TypeReference(builtInType.getFingerprint(), config, null);
            ref.setTarget(builtInType);
            return ref;
        } else {
            SchemaType userType = (SchemaType) components.get(targetId);
            int fp = userType.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(userType);
            return ref;
        }
    }
}

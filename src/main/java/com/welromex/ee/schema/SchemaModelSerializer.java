package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.UUID;

import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * A SchemaModelSerializer performs serialization of a schema;
 * it is capable of serializing one schema to a given destination. When the schema contains
 * components that in turn reference others, those are queued and serialized in turn.
 * <p>The output is written to a Receiver allocated by the caller.</p>
 */
public class SchemaModelSerializer {

    private final EnterpriseConfiguration config;
    private final PreparedSchema schema;
    private final Receiver receiver;
    private final ComplexContentOutputter cco;

    // Queue of schema components to be processed
    private final LinkedList<SchemaComponent> pendingComponents = new LinkedList<>();

    // Map from schema components to the generated IDs assigned to them
    private final IdentityHashMap<SchemaComponent, String> componentToIdMap = new IdentityHashMap<>(200);

    // Set of components that have already been serialized
    private final IdentityHashMap<SerializableSchemaComponent, String> serializedComponents = new IdentityHashMap<>(200);


    // Counter for generating sequential component IDs.
    // Every ID is prefixed "C"
    private int nextComponent = 0;

    /**
     * The checksum instructions are written only when this is true. The receiver constructor
     * always sets it.
     */
    private boolean topLevel = false;

    // True while a start tag is open, so that attributes can still be emitted
    private boolean inStartTag = false;

    /**
     * Construct a SchemaSerializer. Note that the same serializer is used to
     * output all the schema documents in the schema, but this method should be
     * called separately for each schema document.
     *
     * @param schema the schema to be serialized
     * @param out    the output receiver; the serializer will perform namespace fixup, and
     *               will apply a filter to calculate a checksum and digest which are appended as
     *               processing-instructions after the end of the schema element.
     */

    public SchemaModelSerializer(PreparedSchema schema, Receiver out) {
        this.schema = schema;
        topLevel = true;
        config = schema.getConfiguration();
        config.checkLicensedFeature(1, "schema processing", -1);
        // The outputter feeds the checksum filter, which passes events on to the namespace
        // reducer. The checksum therefore sees the event stream before namespace reduction.
        NamespaceReducer reducer = new NamespaceReducer(out);
        receiver = new CheckSumFilter(reducer);
        cco = new ComplexContentOutputter(receiver);
    }

    /**
     * Construct a SchemaSerializer. Note that the same serializer is used to
     * output all the schema documents in the schema, but this method should be
     * called separately for each schema document.
     *
     * @param schema    the schema to be serialized
     * @param presenter the expression presenter whose receiver and outputter receive the output
     * @param topLevel  true if this is the top-level output, in which case checksum
     *                  processing-instructions are written when the receiver supports them
     */

    public SchemaModelSerializer(PreparedSchema schema, ExpressionPresenter presenter, boolean topLevel) {
        this.schema = schema;
        config = schema.getConfiguration();
        config.checkLicensedFeature(1, "schema processing", -1);
        // Output shares the presenter's receiver and outputter. The checksum instructions are
        // written only if that receiver is itself a CheckSumFilter.
        receiver = presenter.getReceiver();
        cco = presenter.getComplexContentOutputter();
        this.topLevel = topLevel;
    }

    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Output the saved schema as a document
     */

    public void serializeAsDocument() throws XPathException {
        // Only this entry point opens and closes the outputter and wraps the output in a document.
        // serialize(role) on its own writes just the scm:schema element into an existing stream.
        cco.open();
        cco.startDocument(ReceiverOption.NONE);
        serialize("");
        cco.endDocument();
        cco.close();
    }

    /**
     * Get a serialized representation of the whole schema
     *
     * @param role the role of the saved import, used to generate the role attribute on the scm:schema element
     * @throws XPathException if any failure occurs, for example an I/O error
     */
    public void serialize(String role) throws XPathException {

        startElement("schema");

        if (!role.isEmpty()) {
            emitAttribute("role", role);
        }

        // This attribute holds the current time, so two exports of the same schema never produce
        // identical output.
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", config.getConfigurationProperty(Feature.XSD_VERSION));
        String dmk = config.getLicenseFeature("DMK");
        if (dmk != null) {
            emitAttribute("dmk", dmk);
        }

        // Ensure every schema has a UUID.
        String uuid;
        // Locking the schema means two threads exporting it at once cannot assign different UUIDs.
        // Once set, the UUID is reused by every later export.
        synchronized (schema) {
            uuid = schema.getUuid();
            if (uuid == null) {
                uuid = newUuid();
                schema.setUuid(uuid);
            }
        }
        emitAttribute("uuid", uuid);

        // Components in the FN namespace are skipped in the loops below, so this attribute is the
        // only record that the map declaration was present.
        if (schema.getElementDecl(new StructuredQName("", NamespaceUri.FN, "map")) != null) {
            emitAttribute("importFnNamespace", "true");
        }

        // Simple type definitions are swapped for their working type, because getId rejects an
        // unresolved SimpleTypeDefinition. Types that are not SerializableSchemaComponent are not
        // written here.
        for (SchemaType type : schema.getAllNamedTypes()) {
            if (type.getTargetNamespace() == NamespaceUri.FN) {
                continue;
            }
            SchemaType sType = type;
            if (sType instanceof SimpleTypeDefinition) {
                sType = ((SimpleTypeDefinition) type).getWorkingType();
            }
            if (sType instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent) sType);
            }
        }

        for (ElementDecl decl : schema.getElementDeclarations()) {
            if (decl.getTargetNamespace() != NamespaceUri.FN) {
                serializeComponent(decl);
            }
        }

        for (AttributeDecl decl : schema.getAttributeDeclarations()) {
            if (decl.getTargetNamespace() != NamespaceUri.FN) {
                serializeComponent(decl);
            }
        }

        for (ModelGroupDefinition decl : schema.getAllModelGroups()) {
            serializeComponent(decl);
        }

        for (AttributeGroupDecl group : schema.getAllAttributeGroups()) {
            serializeComponent(group);
        }

        for (Notation notation : schema.getAllNotations()) {
            serializeComponent(notation);
        }

        // The head of the queue stays in place while it is serialized. Serializing it can call
        // getId(..., false), which appends newly referenced components to the tail, so the loop
        // runs until no new references appear. Anything already output is skipped by
        // serializeComponent.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent component = (SerializableSchemaComponent) pendingComponents.getFirst();
            serializeComponent(component);
            pendingComponents.removeFirst();
        }

        endElement();

        if (topLevel && receiver instanceof CheckSumFilter) {
            // The checksum is read before the processing instructions are written, so it covers
            // everything up to the end of scm:schema but not the instructions themselves. It is
            // written in hex: 255 gives "ff", and -1 gives "ffffffff".
            int c = ((CheckSumFilter) receiver).getChecksum();
            cco.processingInstruction("Σ", BMPString.of(Integer.toHexString(c)), Loc.NONE, 0);
            String digest = ((CheckSumFilter) receiver).getDigest();
            cco.processingInstruction("Σ2", BMPString.of(digest), Loc.NONE, 0);
        }

    }

    private static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Start element
     */

    public void startElement(String elementName) throws XPathException {
        // If somebody else was already in a start tag (a component)
        // then ensure the start tag is closed
        if (inStartTag) {
            // Bind the default namespace to no namespace before closing the start tag
            cco.namespace("", NamespaceUri.NULL, ReceiverOption.NONE);
            cco.startContent();
        }
        // Starting a child closes the parent's start tag. All of an element's attributes must
        // therefore be emitted before its first child element.
        inStartTag = true;
        NodeName nc = new FingerprintedQName("scm", NamespaceUri.SCM, elementName);
        cco.startElement(nc, Untyped.INSTANCE, Loc.NONE, ReceiverOption.NONE);
    }

    /**
     * End element
     */

    public void endElement() throws XPathException {
        // Ensure that the start tag is closed before we write the
        // end tag: this may not happen if we don't output any child elements
        if (inStartTag) {
            cco.startContent();
            inStartTag = false;
        }
        // After this, inStartTag is false, and emitAttribute throws until the next startElement.
        cco.endElement();
    }

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        // The whole namespace context is flattened into one attribute. Like any attribute, it must
        // be emitted while a start tag is open.
        NamespaceMap namespaces = NamespaceMap.fromNamespaceResolver(resolver);
        String nsDisplay = ExpressionPresenter.getNamespacesAsString(namespaces, false);
        emitAttribute("nsContext", nsDisplay);
    }

    public void declareNamespace(String prefix, NamespaceUri uri) throws XPathException {
        cco.namespace(prefix, uri, ReceiverOption.NONE);
    }

    /**
     * Output an attribute value (attributes are on no namespace, except xml:base)
     *
     * @param attributeName the name of the attribute
     * @param value         the value of the attribute
     */

    public void emitAttribute(String attributeName, String value) throws XPathException {
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        NodeName nc;
        // Only the exact name "xml:base" is placed in the XML namespace; every other name is
        // treated as a no-namespace name.
        if (attributeName.equals("xml:base")) {
            nc = XML_BASE;
        } else {
            nc = new NoNamespaceName(attributeName);
        }
        cco.attribute(nc, BuiltInAtomicType.UNTYPED_ATOMIC, value, Loc.NONE, ReceiverOption.NONE);
    }

    private final static FingerprintedQName XML_BASE = new FingerprintedQName("xml", NamespaceUri.XML, "base", 385);

    /**
     * Record that a component has been serialized. This can be used to exclude the component
     * from processing if it is encountered later
     *
     * @param component the component to be marked
     */

    public void setIsSerialized(SerializableSchemaComponent component) {
        // The map value is never read; only the presence of the key matters.
        serializedComponents.put(component, "");
    }

    /**
     * Get the generated identifier for a component; create it if not already created
     *
     * @param component the component to be identified
     * @param forSelf   true if the ID is for this component, false for another component,
     *                  in which case a newly identified component is queued for serialization.
     * @return the generated identifier of the component
     */

    public String getId(SchemaComponent component, boolean forSelf) {
        // A SimpleTypeDefinition must be replaced by its working type before an ID is requested,
        // as serialize does. AttributeUse never gets an ID.
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        } else if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        } else if (component instanceof SerializableSchemaComponent) {
            // This is an identity map, so two distinct but equal component objects get separate
            // IDs.
            String existing = componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            } else {
                // IDs run C0, C1, C2... in order of first request, so the third component asked
                // for gets "C2". The counter lives as long as this serializer, so numbering
                // continues across serialize calls.
                String id = "C" + (nextComponent++);
                componentToIdMap.put(component, id);
                // With forSelf true, the caller is writing this component itself, so it is not
                // queued. Queuing happens only when the ID is first assigned, so a component
                // referenced many times is queued at most once.
                if (!forSelf) {
                    pendingComponents.add(component);
                }
                return id;
            }
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * Ensure that a component has been serialized, by serializing it
     * if necessary
     *
     * @param component the component to be serialized
     */

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        // A component is marked only after its serialize call returns.
        if (serializedComponents.get(component) == null) {
            component.serialize(this);
            serializedComponents.put(component, "");
        }
    }

    /**
     * Serialize a sequence of atomic values.
     *
     * <p>This captures the type of the values and the string value in the &lt;scm:item&gt;
     * subordinate element</p>
     *
     * @param value the sequence to be serialized
     */

    public void emitTypedValue(AtomicSequence value) throws XPathException {
        // Each atom becomes its own scm:item, recording only its primitive type. An empty sequence
        // writes nothing.
        for (AtomicValue atom : value) {
            startElement("item");
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getUnicodeStringValue().toString());
            // The namespace URI is written separately because the lexical value alone does not
            // carry the prefix binding.
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue) atom).getNamespaceURI().toString());
            }
            endElement();
        }
    }

    /**
     * Get the link to a type (which might be simple, complex, or anonymous; or might be built-in)
     *
     * @param type the type definition
     * @return the link (an ID reference within the exported SCM for a user-defined type, otherwise
     * the QName of the type)
     */

    public String getTypeLink(SchemaType type) {
        // User-defined types are referenced by generated ID and queued for output. Other types are
        // referenced as "#" followed by the type name.
        if ((type instanceof UserSimpleType) || (type instanceof UserComplexType)) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }

}

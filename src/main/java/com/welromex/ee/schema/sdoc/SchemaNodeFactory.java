package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * The node factory used when a schema document is built as a tree: it creates, for each element
 * of the schema document, an instance of the {@link SchemaElement} subclass that handles that kind
 * of element. The content of xs:appinfo and xs:documentation, and elements that are not known here,
 * are built as ordinary elements (which the parent element reports where they are not allowed).
 * One factory is used for each schema document; it also records the id values used in the document.
 */

public class SchemaNodeFactory implements NodeFactory {

    private final SchemaCompiler compiler;
    private final PipelineConfiguration pipe;
    private final SchemaElement referrer;
    private final Set<String> ids = new HashSet<>();

    /**
     * Create a node factory for one schema document
     *
     * @param compiler the schema compiler
     * @param pipe     the pipeline configuration
     * @param referrer the xs:include, xs:redefine or xs:override element through which the schema
     *                 document is being read, or null
     */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        this.referrer = referrer;
    }

    /**
     * Get the pipeline configuration
     *
     * @return the pipeline configuration used to build the schema document
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Register an id value used in the schema document
     *
     * @param id the id value
     * @return false if the value has already been used in the document
     */

    public boolean registerId(String id) {
        return ids.add(id);
    }

    /**
     * Create an element node
     *
     * @param parent         the parent node
     * @param nodeName       the name of the element
     * @param elementType    the type annotation of the element
     * @param isNilled       true if the element is nilled
     * @param attlist        the attributes of the element
     * @param namespaces     the in-scope namespaces of the element
     * @param pipe           the pipeline configuration
     * @param locationId     the location of the element in the schema document
     * @param sequenceNumber the sequence number of the element in the tree
     * @return the new element node
     */

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName nodeName, SchemaType elementType, boolean isNilled,
                                       AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
                                       Location locationId, int sequenceNumber) {
        ElementImpl element = makeElement(parent, nodeName);
        element.setNamespaceMap(namespaces);
        element.initialise(nodeName, elementType, attlist, parent, sequenceNumber);
        element.setLocation(locationId.getSystemId(), locationId.getLineNumber(), locationId.getColumnNumber());
        if (element instanceof SchemaElement) {
            ((SchemaElement) element).setSchemaNodeFactory(this);
        }
        if (element instanceof XSDSchemaElement) {
            XSDSchemaElement schemaElement = (XSDSchemaElement) element;
            schemaElement.setSchemaCompiler(compiler);
            schemaElement.setReferrer(referrer);
            schemaElement.setSchema(new SingleNamespaceSchema(compiler.getConfiguration(), NamespaceUri.NULL));
        }
        return element;
    }

    private ElementImpl makeElement(NodeInfo parent, NodeName nodeName) {
        boolean inSchema = parent.getNodeKind() == Type.DOCUMENT ||
                (parent instanceof SchemaElement && !(parent instanceof XSDDocumentation));
        if (!inSchema) {
            return new ElementImpl();
        }
        NamespaceUri uri = nodeName.getNamespaceUri();
        String local = nodeName.getLocalPart();
        if (uri.equals(NamespaceUri.SCHEMA)) {
            switch (local) {
                case "schema":
                    return new XSDSchemaElement();
                case "annotation":
                    return new XSDAnnotation();
                case "appinfo":
                case "documentation":
                    return new XSDDocumentation();
                case "element":
                    return new XSDElement();
                case "attribute":
                    return new XSDAttribute();
                case "complexType":
                    return new XSDComplexType();
                case "simpleType":
                    return new XSDSimpleType();
                case "simpleContent":
                    return new XSDSimpleContent();
                case "complexContent":
                    return new XSDComplexContent();
                case "restriction":
                    return new XSDRestriction();
                case "extension":
                    return new XSDExtension();
                case "list":
                    return new XSDList();
                case "union":
                    return new XSDUnion();
                case "sequence":
                case "choice":
                case "all":
                    return new XSDCompositor();
                case "group":
                    return new XSDGroup();
                case "attributeGroup":
                    return new XSDAttributeGroup();
                case "any":
                    return new XSDAny();
                case "anyAttribute":
                    return new XSDAnyAttribute();
                case "assert":
                case "assertion":
                    return new XSDAssert();
                case "key":
                case "keyref":
                case "unique":
                    return new XSDIdentityConstraint();
                case "selector":
                case "field":
                    return new XSDFieldOrSelector();
                case "alternative":
                    return new XSDAlternative();
                case "openContent":
                    return new XSDOpenContent();
                case "defaultOpenContent":
                    return new XSDDefaultOpenContent();
                case "notation":
                    return new XSDNotation();
                case "import":
                    return new XSDImport();
                case "include":
                    return new XSDInclude();
                case "redefine":
                    return new XSDRedefine();
                case "override":
                    return new XSDOverride();
                case "order":
                case "distinct":
                    // extension facets, recognized only in the extension namespace
                    return new ElementImpl();
                default:
                    // the XSD facets, whose availability depends on the XSD version, checked later
                    return Facet.isFacetName(local, Configuration.XSD11) ? new XSDFacet() : new ElementImpl();
            }
        } else if (uri.equals(NamespaceUri.SAXON)) {
            switch (local) {
                case "param":
                    return new XSDParam();
                case "preprocess":
                    return new XSDPreprocess();
                case "order":
                case "distinct":
                    return new XSDFacet();
                default:
                    return new ElementImpl();
            }
        }
        return new ElementImpl();
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies one of the XSLT stylesheets that rewrite schema documents (for example override.xsl,
 * which applies the components of an xs:override element to the overridden schema document, as
 * the XSD 1.1 specification defines it). The stylesheets are resources beside this class, written
 * in XSLT 1.0, and are run by the XSLT processor of the Java platform, on a DOM copy of the input.
 * A parameter whose value is a node is read by the stylesheet as the document "param:" + name.
 */

public class SchemaDocumentTransformer {

    private final EnterpriseConfiguration config;
    private final Templates templates;

    /**
     * Compile the stylesheet
     *
     * @param config         the configuration
     * @param stylesheetName the name of the stylesheet resource, for example "override.xsl"
     * @throws SchemaException if the stylesheet cannot be found or compiled
     */

    public SchemaDocumentTransformer(EnterpriseConfiguration config, String stylesheetName) throws SchemaException {
        this.config = config;
        URL url = SchemaDocumentTransformer.class.getResource(stylesheetName);
        if (url == null) {
            throw new SchemaException("Internal stylesheet " + stylesheetName + " is not available");
        }
        try (InputStream in = url.openStream()) {
            templates = TransformerFactory.newDefaultInstance().newTemplates(new StreamSource(in, url.toString()));
        } catch (Exception e) {
            throw new SchemaException("Failed to compile internal stylesheet " + stylesheetName + ": " + e.getMessage());
        }
    }

    /**
     * Transform a schema document
     *
     * @param compiler the schema compiler, which receives any messages
     * @param pipe     the pipeline configuration (not used by this implementation)
     * @param referrer the schema element on whose behalf the transformation is done
     * @param input    the document node (or root element) of the schema document to be transformed
     * @param params   the stylesheet parameters: strings, URIs or nodes
     * @return the transformed schema document, with the system identifier of the input
     * @throws SchemaException if the transformation fails
     */

    public TreeInfo transform(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer,
                              NodeInfo input, GlobalParameterSet params) throws SchemaException {
        try {
            Transformer transformer = templates.newTransformer();
            // A parameter whose value is a node is made available as a document with the URI
            // "param:" + name, which the stylesheet reads using the document() function; other
            // parameters are passed as strings
            Map<String, Document> nodeParams = new HashMap<>();
            for (StructuredQName name : params.getKeys()) {
                Item item = params.get(name).head();
                if (item instanceof NodeInfo) {
                    nodeParams.put("param:" + name.getLocalPart(), toDOM((NodeInfo) item));
                } else {
                    transformer.setParameter(name.getLocalPart(), item == null ? "" : item.getStringValue());
                }
            }
            transformer.setURIResolver((href, base) ->
                    nodeParams.containsKey(href) ? new DOMSource(nodeParams.get(href), href) : null);
            DOMResult result = new DOMResult();
            transformer.transform(new DOMSource(toDOM(input), input.getBaseURI()), result);
            String systemId = input.getBaseURI();
            return config.buildDocumentTree(new DOMSource(result.getNode(), systemId), config.getParseOptions());
        } catch (TransformerException | ParserConfigurationException e) {
            SchemaException err = new SchemaException("Failed to transform the schema document: " + e.getMessage());
            err.setLocator(referrer);
            throw err;
        }
    }

    /**
     * Copy a document or element node, with its content, to a new DOM document
     */

    private static Document toDOM(NodeInfo node) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        if (node.getNodeKind() == Type.DOCUMENT) {
            for (NodeInfo child : node.children()) {
                copy(child, doc, doc, NamespaceMap.emptyMap());
            }
        } else {
            copy(node, doc, doc, NamespaceMap.emptyMap());
        }
        return doc;
    }

    private static void copy(NodeInfo node, Document doc, Node parent, NamespaceMap parentNamespaces) {
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                Element e = doc.createElementNS(uri(node.getNamespaceUri()), node.getDisplayName());
                NamespaceMap namespaces = node.getAllNamespaces();
                for (NamespaceBinding binding : namespaces) {
                    String prefix = binding.getPrefix();
                    if (!prefix.equals("xml") && !binding.getNamespaceUri().equals(parentNamespaces.getNamespaceUri(prefix))) {
                        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                                         prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, binding.getURI());
                    }
                }
                for (AttributeInfo att : node.attributes()) {
                    e.setAttributeNS(uri(att.getNodeName().getNamespaceUri()), att.getNodeName().getDisplayName(), att.getValue());
                }
                parent.appendChild(e);
                for (NodeInfo child : node.children()) {
                    copy(child, doc, e, namespaces);
                }
                break;
            case Type.TEXT:
                parent.appendChild(doc.createTextNode(node.getStringValue()));
                break;
            case Type.COMMENT:
                parent.appendChild(doc.createComment(node.getStringValue()));
                break;
            case Type.PROCESSING_INSTRUCTION:
                parent.appendChild(doc.createProcessingInstruction(node.getLocalPart(), node.getStringValue()));
                break;
            default:
                break;
        }
    }

    private static String uri(NamespaceUri uri) {
        return uri.isEmpty() ? null : uri.toString();
    }
}

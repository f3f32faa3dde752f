// Stand-in for the engine's mutable tree (the tree model that updates need): only what this project calls.
package net.sf.saxon.dom;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MutableDOMNode extends DOMNodeWrapper implements MutableNodeInfo {

    private static final String TREE = "mutable-tree";
    private static final String DELETED = "deleted";
    private static final String TYPE = "type-annotation";

    protected MutableDOMNode(Node node) {
        super(node);
    }

    public static MutableDOMNode makeTree(Document document, Configuration config) {
        GenericTreeInfo tree = new GenericTreeInfo(config) {
            @Override
            public boolean isMutable() {
                return true;
            }
        };
        document.setUserData(TREE, tree, null);
        MutableDOMNode root = of(document);
        tree.setRootNode(root);
        return root;
    }

    private static MutableDOMNode of(Node node) {
        return node.getNodeType() == Node.DOCUMENT_NODE ? new DocumentNode(node) : new MutableDOMNode(node);
    }

    private Node node() {
        return getUnderlyingNode();
    }

    private Document document() {
        return node() instanceof Document ? (Document) node() : node().getOwnerDocument();
    }

    private static Node parentOf(Node node) {
        return node instanceof Attr ? ((Attr) node).getOwnerElement() : node.getParentNode();
    }

    private static String uri(NamespaceUri uri) {
        return uri.isEmpty() ? null : uri.toString();
    }

    @Override
    public TreeInfo getTreeInfo() {
        return (TreeInfo) document().getUserData(TREE);
    }

    @Override
    public MutableDOMNode getParent() {
        Node parent = parentOf(node());
        return parent == null ? null : of(parent);
    }

    @Override
    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        List<NodeInfo> list = new ArrayList<>();
        for (Node n = node().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                list.add(of(n));
            }
        }
        return Navigator.filter(new ListIterator.Of<>(list), predicate);
    }

    @Override
    public SequenceIterator iterateAttributeAxis(NodePredicate predicate) {
        List<NodeInfo> list = new ArrayList<>();
        NamedNodeMap atts = node().getAttributes();
        for (int i = 0; atts != null && i < atts.getLength(); i++) {
            if (!"http://www.w3.org/2000/xmlns/".equals(atts.item(i).getNamespaceURI())) {
                list.add(of(atts.item(i)));
            }
        }
        return Navigator.filter(new ListIterator.Of<>(list), predicate);
    }

    @Override
    public SchemaType getSchemaType() {
        SchemaType type = (SchemaType) node().getUserData(TYPE);
        return type != null ? type : MutableNodeInfo.super.getSchemaType();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableDOMNode && ((MutableDOMNode) other).node() == node();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node());
    }

    private Node copyOf(NodeInfo source) {
        Document doc = document();
        switch (source.getNodeKind()) {
            case Type.ELEMENT:
                Element element = doc.createElementNS(uri(source.getNamespaceUri()), source.getDisplayName());
                for (AttributeInfo att : source.attributes()) {
                    element.setAttributeNS(uri(att.getNodeName().getNamespaceUri()),
                                           att.getNodeName().getDisplayName(), att.getValue());
                }
                for (NodeInfo child : source.children()) {
                    element.appendChild(copyOf(child));
                }
                return element;
            case Type.TEXT:
                return doc.createTextNode(source.getStringValue());
            case Type.COMMENT:
                return doc.createComment(source.getStringValue());
            case Type.PROCESSING_INSTRUCTION:
                return doc.createProcessingInstruction(source.getLocalPart(), source.getStringValue());
            default:
                Node fragment = doc.createDocumentFragment();
                for (NodeInfo child : source.children()) {
                    fragment.appendChild(copyOf(child));
                }
                return fragment;
        }
    }

    @Override
    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        Node before = atStart ? node().getFirstChild() : null;
        for (NodeInfo n : source) {
            node().insertBefore(copyOf(n), before);
        }
    }

    @Override
    public void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        Node next = before ? node() : node().getNextSibling();
        for (NodeInfo n : source) {
            node().getParentNode().insertBefore(copyOf(n), next);
        }
    }

    @Override
    public void addAttribute(NodeName name, SimpleType type, CharSequence value, int properties, boolean inheritNamespaces) {
        ((Element) node()).setAttributeNS(uri(name.getNamespaceUri()), name.getDisplayName(), value.toString());
    }

    @Override
    public void delete() {
        node().setUserData(DELETED, Boolean.TRUE, null);
        if (node() instanceof Attr) {
            ((Attr) node()).getOwnerElement().removeAttributeNode((Attr) node());
        } else if (node().getParentNode() != null) {
            node().getParentNode().removeChild(node());
        }
    }

    @Override
    public boolean isDeleted() {
        for (Node n = node(); n != null; n = parentOf(n)) {
            if (n.getUserData(DELETED) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replace(NodeInfo[] replacement, boolean inherit) {
        insertSiblings(replacement, true, inherit);
        delete();
    }

    @Override
    public void replaceStringValue(CharSequence stringValue) {
        if (node().getNodeType() == Node.ELEMENT_NODE || node().getNodeType() == Node.DOCUMENT_NODE) {
            node().setTextContent(stringValue.toString());
        } else {
            node().setNodeValue(stringValue.toString());
        }
    }

    @Override
    public void rename(NodeName newName, boolean inheritNamespaces) {
        if (node().getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            // the DOM cannot rename a processing instruction: a new one takes its place
            node().getParentNode().replaceChild(
                    document().createProcessingInstruction(newName.getLocalPart(), node().getNodeValue()), node());
        } else {
            document().renameNode(node(), uri(newName.getNamespaceUri()), newName.getDisplayName());
        }
    }

    @Override
    public void removeTypeAnnotation() {
        node().setUserData(TYPE, null, null);
    }

    @Override
    public void setTypeAnnotation(SchemaType type) {
        node().setUserData(TYPE, type, null);
    }

    @Override
    public void copy(Receiver out, int copyOptions, Location location) throws XPathException {
        new TinyNodeImpl(node(), 0).copy(out, copyOptions, location);
    }

    @Override
    public Builder newBuilder() {
        return new TinyBuilder(getConfiguration().makePipelineConfiguration());
    }

    private static final class DocumentNode extends MutableDOMNode implements MutableDocumentInfo {

        DocumentNode(Node node) {
            super(node);
        }

        @Override
        public void resetIndexes() {
            // the DOM keeps no indexes of its own
        }
    }
}

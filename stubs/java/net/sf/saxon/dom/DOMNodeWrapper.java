// Stand-in for the engine class DOMNodeWrapper: only what this project calls.
package net.sf.saxon.dom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMNodeWrapper implements VirtualNode {

    private final Node node;

    public DOMNodeWrapper(Node node) {
        this.node = node;
    }

    @Override
    public Node getUnderlyingNode() {
        return node;
    }

    @Override
    public Node getRealNode() {
        return node;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        NamespaceMap map = NamespaceMap.emptyMap();
        Set<String> seen = new HashSet<>();
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            String prefix = n.getPrefix() == null ? "" : n.getPrefix();
            if (seen.add(prefix) && n.getNamespaceURI() != null) {
                map = map.put(prefix, NamespaceUri.of(n.getNamespaceURI()));
            }
            NamedNodeMap atts = n.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                Attr att = (Attr) atts.item(i);
                String name = att.getName();
                if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                    String p = name.equals("xmlns") ? "" : name.substring(6);
                    if (seen.add(p) && !att.getValue().isEmpty()) {
                        map = map.put(p, NamespaceUri.of(att.getValue()));
                    }
                }
            }
        }
        return map;
    }

    public static void expandStringValue(NodeList list, UnicodeBuilder sb) {
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    expandStringValue(child.getChildNodes(), sb);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.accept(StringView.of(child.getNodeValue()));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public TreeInfo getTreeInfo() {
        // Always null in this stub; Saxon's wrapper returns the document wrapper that owns the
        // node.
        return null;
    }

    @Override
    public int getNodeKind() {
        short type = node.getNodeType();
        return type == Node.CDATA_SECTION_NODE ? Type.TEXT : type == Node.DOCUMENT_FRAGMENT_NODE ? Type.DOCUMENT : type;
    }

    @Override
    public DOMNodeWrapper getParent() {
        Node parent = node instanceof Attr ? ((Attr) node).getOwnerElement() : node.getParentNode();
        return parent == null ? null : new DOMNodeWrapper(parent);
    }

    @Override
    public int compareOrder(GNode other) {
        Node o = ((DOMNodeWrapper) other).node;
        if (node.isSameNode(o)) {
            return 0;
        }
        short position = node.compareDocumentPosition(o);
        return (position & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINS)) != 0 ? 1 : -1;
    }

    @Override
    public String getSystemId() {
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        return doc.getDocumentURI();
    }

    @Override
    public String getLocalPart() {
        switch (getNodeKind()) {
            case Type.ELEMENT:
            case Type.ATTRIBUTE:
                return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            case Type.PROCESSING_INSTRUCTION:
                return node.getNodeName();
            default:
                return "";
        }
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.of(node.getNamespaceURI());
    }

    @Override
    public String getPrefix() {
        return node.getPrefix() == null ? "" : node.getPrefix();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
            UnicodeBuilder sb = new UnicodeBuilder();
            expandStringValue(node.getChildNodes(), sb);
            return sb.toUnicodeString();
        }
        return StringView.of(node.getNodeValue());
    }

    @Override
    public AtomicSequence atomize() {
        return StringValue.makeUntypedAtomic(getUnicodeStringValue());
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        String ns = uri.isEmpty() ? null : uri.toString();
        return node instanceof Element && ((Element) node).hasAttributeNS(ns, local)
                ? ((Element) node).getAttributeNS(ns, local) : null;
    }

    @Override
    public boolean hasChildNodes() {
        return (getNodeKind() == Type.ELEMENT || getNodeKind() == Type.DOCUMENT) && node.hasChildNodes();
    }

    @Override
    public void generateId(StringBuilder buffer) {
        buffer.append('w').append(System.identityHashCode(node));
    }

    @Override
    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        return siblings(hasChildNodes() ? node.getFirstChild() : null, true, predicate);
    }

    @Override
    public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
        return siblings(node instanceof Attr ? null : node.getNextSibling(), true, predicate);
    }

    @Override
    public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
        return siblings(node instanceof Attr ? null : node.getPreviousSibling(), false, predicate);
    }

    /**
     * Each DOM text or CDATA node becomes its own wrapped node, so adjacent ones are never merged;
     * Saxon's wrapper treats a run of adjacent DOM text nodes as one XPath text node.
     */
    private static SequenceIterator siblings(Node start, boolean forwards, NodePredicate predicate) {
        List<NodeInfo> list = new ArrayList<>();
        for (Node n = start; n != null; n = forwards ? n.getNextSibling() : n.getPreviousSibling()) {
            if (n.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                list.add(new DOMNodeWrapper(n));
            }
        }
        return Navigator.filter(new ListIterator.Of<>(list), predicate);
    }

    @Override
    public AttributeMap attributes() {
        List<AttributeInfo> list = new ArrayList<>();
        NamedNodeMap atts = node.getAttributes();
        for (int i = 0; atts != null && i < atts.getLength(); i++) {
            Node att = atts.item(i);
            String qname = att.getNodeName();
            if (qname.equals("xmlns") || qname.startsWith("xmlns:")) {
                continue;
            }
            String local = att.getLocalName() == null ? qname : att.getLocalName();
            String prefix = att.getPrefix() == null ? "" : att.getPrefix();
            list.add(new AttributeInfo(new FingerprintedQName(prefix, NamespaceUri.of(att.getNamespaceURI()), local),
                                       BuiltInAtomicType.UNTYPED_ATOMIC, att.getNodeValue(), Loc.NONE, 0));
        }
        return SequenceTool.attributeMapFromList(list);
    }

    @Override
    public void copy(Receiver out, int copyOptions, Location location) throws XPathException {
        // The copyOptions are ignored, so every element is sent untyped with its namespace
        // declarations; Saxon's wrapper applies the options, for example on namespace copying and
        // type annotations.
        send(node, out, location);
    }

    private static FingerprintedQName name(Node node) {
        String prefix = node.getPrefix() == null ? "" : node.getPrefix();
        String local = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        return new FingerprintedQName(prefix, NamespaceUri.of(node.getNamespaceURI() == null ? "" : node.getNamespaceURI()), local);
    }

    private static void send(Node node, Receiver out, Location location) throws XPathException {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                out.startDocument(0);
                sendChildren(node, out, location);
                out.endDocument();
                break;
            case Node.ELEMENT_NODE:
                Function<NodeInfo, Object> informee = out.getPipelineConfiguration() == null ? null
                        : out.getPipelineConfiguration().getCopyInformee();
                if (informee != null) {
                    informee.apply(new DOMNodeWrapper(node));
                }
                List<AttributeInfo> atts = new ArrayList<>();
                NamespaceMap namespaces = NamespaceMap.emptyMap();
                if (node.getNamespaceURI() != null) {
                    namespaces = namespaces.put(node.getPrefix() == null ? "" : node.getPrefix(), NamespaceUri.of(node.getNamespaceURI()));
                }
                NamedNodeMap map = node.getAttributes();
                for (int i = 0; i < map.getLength(); i++) {
                    Attr att = (Attr) map.item(i);
                    if ("http://www.w3.org/2000/xmlns/".equals(att.getNamespaceURI())) {
                        namespaces = namespaces.put(att.getPrefix() == null ? "" : att.getLocalName(), NamespaceUri.of(att.getValue()));
                    } else {
                        atts.add(new AttributeInfo(name(att), BuiltInAtomicType.UNTYPED_ATOMIC, att.getValue(), location, 0));
                    }
                }
                out.startElement(name(node), Untyped.INSTANCE, SequenceTool.attributeMapFromList(atts), namespaces, location, 0);
                sendChildren(node, out, location);
                out.endElement();
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                out.characters(StringView.of(node.getNodeValue()), location, 0);
                break;
            case Node.COMMENT_NODE:
                out.comment(StringView.of(node.getNodeValue()), location, 0);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                out.processingInstruction(node.getNodeName(), StringView.of(node.getNodeValue()), location, 0);
                break;
            default:
                break;
        }
    }

    private static void sendChildren(Node node, Receiver out, Location location) throws XPathException {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            send(child, out, location);
        }
    }
}

// Stand-in for the engine class TinyNodeImpl: only what this project calls.
package net.sf.saxon.tree.tiny;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TinyNodeImpl extends DOMNodeWrapper {

    public static final char[] NODE_LETTER =
            {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'r', 'x', 'x', 'x', 'n'};

    private final int nodeNumber;

    public TinyNodeImpl(Node node, int nodeNumber) {
        super(node);
        this.nodeNumber = nodeNumber;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    @Override
    public void copy(Receiver out, int copyOptions, Location location) throws XPathException {
        send(getUnderlyingNode(), out, location);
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

// Stand-in for the engine class XdmNode: only what this project calls.
package net.sf.saxon.s9api;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.wrapper.VirtualNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XdmNode {

    private final NodeInfo node;

    public XdmNode(NodeInfo node) {
        this.node = node;
    }

    public NodeInfo getUnderlyingNode() {
        return node;
    }

    /**
     * This works only for DOM-wrapped nodes, because domNode casts to VirtualNode.
     */
    public Iterable<XdmNode> children() {
        List<XdmNode> children = new ArrayList<>();
        for (Node c = domNode().getFirstChild(); c != null; c = c.getNextSibling()) {
            children.add(new XdmNode(new DOMNodeWrapper(c)));
        }
        return children;
    }

    public String getAttributeValue(QName name) {
        String uri = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
        Node n = domNode();
        return n instanceof Element && ((Element) n).hasAttributeNS(uri, name.getLocalName())
                ? ((Element) n).getAttributeNS(uri, name.getLocalName()) : null;
    }

    /**
     * This cast fails for any node that is not a VirtualNode, such as a tree built by
     * XdmDestination, while Saxon navigates any NodeInfo.
     */
    private Node domNode() {
        return (Node) ((VirtualNode) node).getUnderlyingNode();
    }
}

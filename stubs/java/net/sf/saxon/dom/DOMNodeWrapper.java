// Stand-in for the engine class DOMNodeWrapper: only what this project calls.
package net.sf.saxon.dom;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.tree.wrapper.VirtualNode;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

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
}

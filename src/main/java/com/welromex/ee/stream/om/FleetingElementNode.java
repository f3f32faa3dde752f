package com.welromex.ee.stream.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.str.StringView;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * A streamed element node. It holds what the start tag supplies: the attributes, available as
 * attribute nodes, and the in-scope namespaces.
 */
public class FleetingElementNode extends FleetingParentNode {

    private final List<FleetingNode> attributes = new ArrayList<>();
    private NamespaceMap namespaces = NamespaceMap.emptyMap();

    public FleetingElementNode() {
        setNodeKind(Type.ELEMENT);
    }

    /**
     * Set the attributes from the start tag; each becomes an attribute node whose parent is this
     * element. The element's parent must be set first.
     *
     * @param atts the attributes
     */
    public void setAttributes(AttributeMap atts) {
        attributes.clear();
        for (AttributeInfo att : atts) {
            FleetingNode node = new FleetingNode();
            node.setNodeKind(Type.ATTRIBUTE);
            node.setNodeName(att.getNodeName());
            node.setStringValue(StringView.of(att.getValue()));
            node.setTypeAnnotation(att.getType());
            node.setParent(this);
            attributes.add(node);
        }
    }

    /**
     * Get the attribute nodes, in the order of the start tag
     *
     * @return the attribute nodes
     */
    public List<FleetingNode> getAttributeNodes() {
        return attributes;
    }

    public void setNamespaces(NamespaceMap namespaces) {
        this.namespaces = namespaces;
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        int i = getAttributeIndex(uri, local);
        return i < 0 ? null : attributes.get(i).getUnicodeStringValue().toString();
    }

    @Override
    public SequenceIterator iterateAttributeAxis(NodePredicate predicate) {
        SequenceIterator all = new ListIterator.Of<>(attributes);
        return predicate == null ? all : Navigator.filter(all, predicate);
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaces;
    }

    /**
     * Get the position of an attribute in the start tag
     *
     * @param uri   the namespace URI of the attribute name
     * @param local the local part of the attribute name
     * @return the zero-based position, or -1 if there is no such attribute
     */
    public int getAttributeIndex(NamespaceUri uri, String local) {
        for (int i = 0; i < attributes.size(); i++) {
            FleetingNode att = attributes.get(i);
            if (att.getLocalPart().equals(local) && att.getNamespaceUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compare two attributes of this element by their order in the start tag
     *
     * @param a the name of one attribute
     * @param b the name of another
     * @return negative, zero or positive as a comes before, is, or comes after b
     */
    public int compareAttributeOrder(NodeName a, NodeName b) {
        return Integer.compare(getAttributeIndex(a.getNamespaceUri(), a.getLocalPart()),
                               getAttributeIndex(b.getNamespaceUri(), b.getLocalPart()));
    }

    /**
     * Get the position of an in-scope namespace among those of this element
     *
     * @param prefix the prefix of the namespace binding ("" for the default namespace)
     * @return the zero-based position, or -1 if the prefix is not bound
     */
    public int getNamespaceNodeIndex(String prefix) {
        int i = 0;
        for (NamespaceBinding binding : namespaces) {
            if (binding.getPrefix().equals(prefix)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}

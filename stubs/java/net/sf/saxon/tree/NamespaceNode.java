// Stand-in for the engine class NamespaceNode: only what this project calls.
package net.sf.saxon.tree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class NamespaceNode implements NodeInfo {

    private final NodeInfo element;
    private final NamespaceBinding binding;
    private final int position;

    public NamespaceNode(NodeInfo element, NamespaceBinding binding, int position) {
        this.element = element;
        this.binding = binding;
        this.position = position;
    }

    public static SequenceIterator makeIterator(NodeInfo element, NodePredicate test) {
        List<NodeInfo> nodes = new ArrayList<>();
        nodes.add(new NamespaceNode(element, NamespaceBinding.XML, 0));
        NamespaceMap map = element.getAllNamespaces();
        if (map != null) {
            for (NamespaceBinding b : map) {
                if (!b.getPrefix().equals("xml")) {
                    nodes.add(new NamespaceNode(element, b, nodes.size()));
                }
            }
        }
        return Navigator.filter(new ListIterator.Of<>(nodes), test);
    }

    @Override
    public int getNodeKind() {
        return Type.NAMESPACE;
    }

    @Override
    public NodeInfo getParent() {
        return element;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return element.getTreeInfo();
    }

    @Override
    public String getSystemId() {
        return element.getSystemId();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespaceNode && element.equals(((NamespaceNode) other).element)
                && binding.getPrefix().equals(((NamespaceNode) other).binding.getPrefix());
    }

    @Override
    public int hashCode() {
        return element.hashCode() ^ binding.getPrefix().hashCode();
    }

    @Override
    public int compareOrder(GNode other) {
        if (other instanceof NamespaceNode && element.equals(other.getParent())) {
            return Integer.compare(position, ((NamespaceNode) other).position);
        }
        if (element.equals(other)) {
            return +1;
        }
        if (other.getNodeKind() == Type.ATTRIBUTE && element.equals(other.getParent())) {
            return -1;
        }
        return element.compareOrder(other instanceof NamespaceNode ? other.getParent() : other);
    }

    @Override
    public String getLocalPart() {
        return binding.getPrefix();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.NULL;
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(binding.getURI());
    }

    @Override
    public AtomicSequence atomize() {
        return StringValue.makeUStringValue(getUnicodeStringValue());
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public void generateId(StringBuilder buffer) {
        element.generateId(buffer);
        buffer.append('n').append(position);
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return null;
    }

    @Override
    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }
}

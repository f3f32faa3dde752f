// Stand-in for the engine class LinkedTreeBuilder: only what this project calls.
package net.sf.saxon.tree.linked;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Durability;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class LinkedTreeBuilder extends Builder {

    private NodeFactory nodeFactory;
    private String systemId;
    private DocumentNode document;
    private final Deque<NodeInfo> open = new ArrayDeque<>();
    private int sequence = 0;

    public LinkedTreeBuilder(PipelineConfiguration pipe, Durability durability) {
        setPipelineConfiguration(pipe);
    }

    public void setNodeFactory(NodeFactory factory) {
        nodeFactory = factory;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void startDocument(int properties) {
        if (document == null) {
            document = new DocumentNode(new GenericTreeInfo(pipe.getConfiguration()), systemId);
            open.push(document);
            sequence = 1;
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
        startDocument(0);
        NodeInfo parent = open.peek();
        String sysId = location.getSystemId() == null ? systemId : location.getSystemId();
        Location loc = new Loc(sysId, lineNumbering ? location.getLineNumber() : -1,
                               lineNumbering ? location.getColumnNumber() : -1);
        ElementImpl element;
        if (nodeFactory != null) {
            element = nodeFactory.makeElementNode(parent, elemName, type, false, attributes, namespaces, pipe, loc, sequence++);
        } else {
            element = new ElementImpl();
            element.setNamespaceMap(namespaces);
            element.initialise(elemName, type, attributes, parent, sequence++);
            element.setLocation(sysId, loc.getLineNumber(), loc.getColumnNumber());
        }
        children(parent).add(element);
        open.push(element);
    }

    @Override
    public void endElement() {
        open.pop();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) {
        NodeInfo parent = open.peek();
        if (parent == null || chars.toString().isEmpty()) {
            return;
        }
        List<NodeInfo> siblings = children(parent);
        if (!siblings.isEmpty() && siblings.get(siblings.size() - 1) instanceof TextNode) {
            ((TextNode) siblings.get(siblings.size() - 1)).text.append(chars.toString());
        } else {
            siblings.add(new TextNode(parent, chars.toString(), sequence++));
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
        // processing instructions are not retained
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void close() {
        currentRoot = document;
    }

    public void reset() {
        document = null;
        open.clear();
        sequence = 0;
    }

    private static List<NodeInfo> children(NodeInfo parent) {
        return parent instanceof ElementImpl ? ((ElementImpl) parent).childNodes : ((DocumentNode) parent).childNodes;
    }

    static int sequenceNumberOf(GNode node) {
        if (node instanceof ElementImpl) {
            return ((ElementImpl) node).getSequenceNumber();
        } else if (node instanceof TextNode) {
            return ((TextNode) node).sequenceNumber;
        }
        return 0;
    }

    static void appendText(NodeInfo node, StringBuilder sb) {
        for (NodeInfo child : children(node)) {
            if (child instanceof TextNode) {
                sb.append(((TextNode) child).text);
            } else {
                appendText(child, sb);
            }
        }
    }

    static SequenceIterator siblings(NodeInfo node, boolean following, NodePredicate predicate) {
        NodeInfo parent = node.getParent();
        if (parent == null) {
            return Navigator.filter(new ListIterator.Of<>(Collections.emptyList()), predicate);
        }
        List<NodeInfo> all = children(parent);
        int index = all.indexOf(node);
        List<NodeInfo> result = new ArrayList<>(following ? all.subList(index + 1, all.size()) : all.subList(0, index));
        if (!following) {
            Collections.reverse(result);
        }
        return Navigator.filter(new ListIterator.Of<>(result), predicate);
    }

    private abstract static class LeafOrRoot implements NodeInfo {

        @Override
        public NamespaceMap getAllNamespaces() {
            return NamespaceMap.emptyMap();
        }

        @Override
        public String getLocalPart() {
            return "";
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
        public AtomicSequence atomize() {
            return StringValue.makeUntypedAtomic(getUnicodeStringValue());
        }

        @Override
        public String getAttributeValue(NamespaceUri uri, String local) {
            return null;
        }

        @Override
        public int compareOrder(GNode other) {
            return Integer.compare(sequenceNumberOf(this), sequenceNumberOf(other));
        }

        @Override
        public void generateId(StringBuilder buffer) {
            buffer.append('n').append(sequenceNumberOf(this)).append('d').append(System.identityHashCode(getRoot()));
        }
    }

    private static final class DocumentNode extends LeafOrRoot {

        private final GenericTreeInfo tree;
        private final String systemId;
        final List<NodeInfo> childNodes = new ArrayList<>();

        DocumentNode(GenericTreeInfo tree, String systemId) {
            this.tree = tree;
            this.systemId = systemId;
            tree.setRootNode(this);
            tree.setSystemId(systemId);
        }

        @Override
        public TreeInfo getTreeInfo() {
            return tree;
        }

        @Override
        public NodeInfo getParent() {
            return null;
        }

        @Override
        public int getNodeKind() {
            return Type.DOCUMENT;
        }

        @Override
        public String getSystemId() {
            return systemId;
        }

        @Override
        public UnicodeString getUnicodeStringValue() {
            StringBuilder sb = new StringBuilder();
            appendText(this, sb);
            return StringView.of(sb.toString());
        }

        @Override
        public boolean hasChildNodes() {
            return !childNodes.isEmpty();
        }

        @Override
        public SequenceIterator iterateChildAxis(NodePredicate predicate) {
            return Navigator.filter(new ListIterator.Of<>(childNodes), predicate);
        }

        @Override
        public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
            return siblings(this, true, predicate);
        }

        @Override
        public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
            return siblings(this, false, predicate);
        }
    }

    private static final class TextNode extends LeafOrRoot {

        private final NodeInfo parent;
        final StringBuilder text;
        final int sequenceNumber;

        TextNode(NodeInfo parent, String text, int sequenceNumber) {
            this.parent = parent;
            this.text = new StringBuilder(text);
            this.sequenceNumber = sequenceNumber;
        }

        @Override
        public TreeInfo getTreeInfo() {
            return parent.getTreeInfo();
        }

        @Override
        public NodeInfo getParent() {
            return parent;
        }

        @Override
        public int getNodeKind() {
            return Type.TEXT;
        }

        @Override
        public String getSystemId() {
            return parent.getSystemId();
        }

        @Override
        public UnicodeString getUnicodeStringValue() {
            return StringView.of(text.toString());
        }

        @Override
        public boolean hasChildNodes() {
            return false;
        }

        @Override
        public SequenceIterator iterateChildAxis(NodePredicate predicate) {
            return EmptyIterator.INSTANCE;
        }

        @Override
        public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
            return siblings(this, true, predicate);
        }

        @Override
        public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
            return siblings(this, false, predicate);
        }
    }
}

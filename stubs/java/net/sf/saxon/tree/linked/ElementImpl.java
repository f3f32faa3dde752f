// Stand-in for the engine class ElementImpl: only what this project calls.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class ElementImpl implements NodeInfo {

    private NodeName nodeName;
    private SchemaType type;
    private AttributeMap attributeMap;
    private NodeInfo parent;
    private int sequenceNumber;
    private NamespaceMap namespaceMap = NamespaceMap.emptyMap();
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;
    final List<NodeInfo> childNodes = new ArrayList<>();

    public void initialise(NodeName elemName, SchemaType elementType, AttributeMap atts, NodeInfo parent,
                           int sequenceNumber) {
        this.nodeName = elemName;
        this.type = elementType;
        this.attributeMap = atts;
        this.parent = parent;
        this.sequenceNumber = sequenceNumber;
    }

    public void setNamespaceMap(NamespaceMap map) {
        namespaceMap = map;
    }

    public void setLocation(String systemId, int line, int column) {
        this.systemId = systemId;
        this.lineNumber = line;
        this.columnNumber = column;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaceMap;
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
        return Type.ELEMENT;
    }

    @Override
    public int compareOrder(GNode other) {
        return Integer.compare(sequenceNumber, LinkedTreeBuilder.sequenceNumberOf(other));
    }

    @Override
    public String getSystemId() {
        return systemId != null ? systemId : parent.getSystemId();
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    @Override
    public int getFingerprint() {
        return nodeName.obtainFingerprint(getConfiguration().getNamePool());
    }

    @Override
    public String getLocalPart() {
        return nodeName.getLocalPart();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return nodeName.getNamespaceUri();
    }

    @Override
    public String getPrefix() {
        return nodeName.getPrefix();
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        StringBuilder sb = new StringBuilder();
        LinkedTreeBuilder.appendText(this, sb);
        return StringView.of(sb.toString());
    }

    @Override
    public AtomicSequence atomize() {
        return StringValue.makeUntypedAtomic(getUnicodeStringValue());
    }

    @Override
    public AttributeMap attributes() {
        return attributeMap;
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        return attributeMap.getValue(uri, local);
    }

    @Override
    public boolean hasChildNodes() {
        return !childNodes.isEmpty();
    }

    @Override
    public void generateId(StringBuilder buffer) {
        buffer.append('e').append(sequenceNumber).append('d').append(System.identityHashCode(getRoot()));
    }

    @Override
    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        return Navigator.filter(new ListIterator.Of<>(childNodes), predicate);
    }

    @Override
    public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
        return LinkedTreeBuilder.siblings(this, true, predicate);
    }

    @Override
    public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
        return LinkedTreeBuilder.siblings(this, false, predicate);
    }
}

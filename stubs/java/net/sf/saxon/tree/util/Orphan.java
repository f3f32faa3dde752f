// Stand-in for the engine class Orphan: only what this project calls.
package net.sf.saxon.tree.util;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.UntypedAtomicValue;

public class Orphan implements NodeInfo {

    private final GenericTreeInfo tree;
    private short kind;
    private NodeName nodeName;
    private UnicodeString stringValue;
    private SchemaType typeAnnotation;

    public Orphan(Configuration config) {
        tree = new GenericTreeInfo(config);
        tree.setRootNode(this);
    }

    public void setNodeKind(short kind) {
        this.kind = kind;
    }

    public void setNodeName(NodeName nodeName) {
        this.nodeName = nodeName;
    }

    public void setStringValue(UnicodeString stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    @Override
    public int getNodeKind() {
        return kind;
    }

    @Override
    public SchemaType getSchemaType() {
        return typeAnnotation != null ? typeAnnotation : NodeInfo.super.getSchemaType();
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
    public int compareOrder(GNode other) {
        return other == this ? 0 : Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return kind == Type.ELEMENT ? NamespaceMap.emptyMap() : null;
    }

    @Override
    public String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return nodeName == null ? NamespaceUri.NULL : nodeName.getNamespaceUri();
    }

    @Override
    public String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return stringValue;
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        return typeAnnotation == null || typeAnnotation == Untyped.INSTANCE
                ? new UntypedAtomicValue(stringValue.toString()) : typeAnnotation.atomize(this);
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
        buffer.append('o').append(System.identityHashCode(this));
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

    @Override
    public String getSystemId() {
        return null;
    }
}

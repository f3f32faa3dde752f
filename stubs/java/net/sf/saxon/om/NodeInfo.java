// Stand-in for the engine class NodeInfo: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public interface NodeInfo extends Source, GNode, Location {

    NamespaceMap getAllNamespaces();

    TreeInfo getTreeInfo();

    default Configuration getConfiguration() {
        return getTreeInfo().getConfiguration();
    }

    @Override
    NodeInfo getParent();

    default NodeInfo getRoot() {
        NodeInfo node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return node;
    }

    @Override
    default void setSystemId(String systemId) {
    }

    default String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    default boolean hasFingerprint() {
        return false;
    }

    default int getFingerprint() {
        return -1;
    }

    String getLocalPart();

    NamespaceUri getNamespaceUri();

    String getPrefix();

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ":" + getLocalPart();
    }

    /**
     * Text, comment and processing-instruction nodes also get Untyped here; the engine's default
     * returns null for any kind other than attribute, element and document.
     */
    default SchemaType getSchemaType() {
        return getNodeKind() == Type.ATTRIBUTE ? BuiltInAtomicType.UNTYPED_ATOMIC : Untyped.INSTANCE;
    }

    UnicodeString getUnicodeStringValue();

    AtomicSequence atomize() throws XPathException;

    default boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    String getAttributeValue(NamespaceUri uri, String local);

    boolean hasChildNodes();

    void generateId(StringBuilder buffer);

    default NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    SequenceIterator iterateChildAxis(NodePredicate predicate);

    SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate);

    SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate);

    default SequenceIterator iterateAttributeAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }

    default SequenceIterator iterateNamespaceAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }

    /**
     * This default is empty even for a node with children, unlike the XPath descendant axis, so
     * descendant-or-self below yields at most the node itself.
     */
    default SequenceIterator iterateDescendantAxis(NodePredicate predicate) {
        return EmptyIterator.INSTANCE;
    }

    default SequenceIterator iterateDescendantOrSelfAxis(NodePredicate predicate) {
        return Navigator.filteredSingleton(this, predicate);
    }

    default SequenceIterator iterateFollowingAxis(NodePredicate predicate) {
        NodeInfo parent = getParent();
        if (parent == null) {
            return EmptyIterator.INSTANCE;
        }
        SequenceIterator inside = parent.iterateDescendantAxis(predicate);
        SequenceIterator after = parent.iterateFollowingAxis(predicate);
        return () -> {
            Item next = inside.next();
            return next != null ? next : after.next();
        };
    }

    default SequenceIterator iteratePrecedingAxis(NodePredicate predicate) {
        NodeInfo parent = getParent();
        return parent == null ? EmptyIterator.INSTANCE : parent.iteratePrecedingAxis(predicate);
    }

    default SequenceIterator iterateAncestorAxis(NodePredicate predicate) {
        List<NodeInfo> ancestors = new ArrayList<>();
        for (NodeInfo node = getParent(); node != null; node = node.getParent()) {
            ancestors.add(node);
        }
        return Navigator.filter(new ListIterator.Of<>(ancestors), predicate);
    }

    @Override
    default Location saveLocation() {
        return this;
    }

    @Override
    default String getPublicId() {
        return null;
    }

    @Override
    default int getLineNumber() {
        return -1;
    }

    @Override
    default int getColumnNumber() {
        return -1;
    }

    @Override
    default Genre getGenre() {
        return Genre.XNODE;
    }

    /**
     * This stub always throws, whereas the engine's copy sends the node to the receiver.
     */
    default void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new XPathException("Copying " + getDisplayName() + " is done by the host engine's tree");
    }

    default boolean isId() {
        return false;
    }

    default boolean isIdref() {
        return false;
    }

    default boolean isStreamed() {
        return false;
    }

    default Iterable<NodeInfo> children() {
        return children(null);
    }

    default Iterable<NodeInfo> children(NodePredicate filter) {
        List<NodeInfo> result = new ArrayList<>();
        SequenceIterator iter = iterateChildAxis(filter);
        for (Item child; (child = iter.next()) != null; ) {
            result.add((NodeInfo) child);
        }
        return result;
    }

    default AttributeMap attributes() {
        List<AttributeInfo> list = new ArrayList<>();
        SequenceIterator iter = iterateAttributeAxis(null);
        for (Item att; (att = iter.next()) != null; ) {
            NodeInfo node = (NodeInfo) att;
            // Every attribute is given untypedAtomic whatever its own type annotation, where the
            // engine's default takes the attribute's schema type.
            list.add(new AttributeInfo(NameOfNode.makeName(node), BuiltInAtomicType.UNTYPED_ATOMIC,
                                       node.getStringValue(), Loc.NONE, 0));
        }
        return SequenceTool.attributeMapFromList(list);
    }

    default Source asActiveSource() {
        return this;
    }

    default boolean isNilled() {
        return false;
    }

    default StructuredQName getQName() {
        return new StructuredQName(getPrefix(), getNamespaceUri(), getLocalPart());
    }
}

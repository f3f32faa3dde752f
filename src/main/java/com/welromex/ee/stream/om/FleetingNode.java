package com.welromex.ee.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.IncrementalIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A streamed node that has a single lifetime; it cannot be navigated from.
 */

public class FleetingNode implements NodeInfo {

    /**
     * The parent of this node. Null for a top-level node (e.g. a top level attribute)
     */
    private FleetingNode parent;

    /**
     * The root node of the tree. This class is used as part of a streamed tree; the root node must
     * therefore currently be a document node.
     */
    protected FleetingDocumentNode root;
    /**
     * One of the constants in Type, such as ELEMENT, ATTRIBUTE or NAMESPACE. equals, hashCode,
     * compareOrder and generateId all switch on it.
     */
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    /**
     * Null means no string value was set, and getUnicodeStringValue then throws instead of
     * returning an empty string.
     */
    private UnicodeString stringValue;

    /**
     * Comes from root.allocateNodeNumber() in setParent. A node whose parent was never set keeps
     * 0. compareOrder uses this number for document order between non-attribute, non-namespace
     * nodes, and generateId uses it after the "f".
     */
    private int nodeNumber;

    public FleetingNode() {
    }

    @Override
    public NodeInfo head() {
        // A node taken as a sequence is a sequence of one item: itself.
        return this;
    }

    public TreeInfo getTreeInfo() {
        return root;
    }

    /**
     * Get the depth in the tree. Calling this
     * method on nodes that are not currently on an open-element stack
     * is not meaningful and the result may be incorrect.
     *
     * @return the depth of the node in the hierarchy, where a top-level
     *         node is at depth zero; zero is also returned for a parentless
     *         attribute node.
     */
    public int getDepth() {
        // Recurses up the parent chain, so the cost grows with depth. For example, a node whose
        // parent has no parent is at depth 1.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    /**
     * The parent must be non-null and must already have its root set, since root is copied from
     * it. Each call allocates a fresh node number, so calling this twice renumbers the node.
     */
    public void setParent(FleetingNode parent) {
        this.parent = parent;
        this.root = parent.root;
        this.nodeNumber = root.allocateNodeNumber();
    }

    public void setNodeName(NodeName name) {
        this.nodeName = name;
    }

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    public void setStringValue(UnicodeString stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    @Override
    public final int getNodeKind() {
        return nodeKind;
    }

    /**
     * Determine whether this node has the same identity as another node.
     * Only attribute and namespace nodes can be equal without being the same object.
     *
     * @param other the node to be compared with this node
     * @return true if the two objects represent the same node in a tree.
     */

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A different FleetingNode object can be equal only when it is an attribute or namespace
        // node. Other kinds are equal only when they are the same object, which was tested above.
        if (other instanceof FleetingNode) {
            FleetingNode fn = (FleetingNode) other;
            switch (getNodeKind()) {
                case Type.ATTRIBUTE:
                    // The parents are compared by identity, so two attribute objects are the same
                    // node only under the same parent object.
                    return getNodeKind() == fn.getNodeKind()
                            && getParent() == fn.getParent()
                            && getNodeName().equals(fn.getNodeName());

                case Type.NAMESPACE:
                    // A namespace node is identified by its prefix (the local part) within its
                    // parent.
                    return getNodeKind() == fn.getNodeKind()
                            && getParent() == fn.getParent() &&
                            getLocalPart().equals(fn.getLocalPart());
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The hashCode() method obeys the contract for hashCode(): that is, if two objects are equal
     * (represent the same node) then they must have the same hashCode()
     */

    public int hashCode() {
        switch (getNodeKind()) {
            case Type.ATTRIBUTE:
            case Type.NAMESPACE:
                // Equal attributes or namespaces have the same parent and the same local part, so
                // they get the same hash, as equals requires.
                return getParent().hashCode() ^ getLocalPart().hashCode();
            default:
                // The identity hash matches the identity-only equality used for other kinds.
                return super.hashCode();
        }
    }

    public String getSystemId() {
        return root.getSystemId();
    }

    /**
     * Get the Base URI for the node, that is, the URI used for resolving a relative URI contained
     * in the node.
     */
    public String getBaseURI() {
        // Delegated to Navigator rather than stored on the node.
        return Navigator.getBaseURI(this);
    }

    public Location saveLocation() {
        // The node serves as its own Location. No separate location object is created.
        return this;
    }

    /**
     * Determine the relative position of this node and another node, in document order.
     * The other node will always be in the same document.
     *
     * @param other the other node, whose position is to be compared with this node
     * @return negative value if this node precedes the other in document order;
     *         returns zero if they are the same node (strictly, if equals() returns true);
     *         positive value if this node follows the other in document order.
     * @throws ClassCastException if the other node is not in the same tree
     */

    public final int compareOrder(GNode other) {
        // Tested first so that distinct objects for the same attribute or namespace node compare
        // as 0.
        if (equals(other)) {
            return 0;
        }

        switch (getNodeKind()) {
            case Type.DOCUMENT:
                // A document node that is not equal to the other node precedes it.
                return -1;
            case Type.ATTRIBUTE:
                if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (getParent().equals(other.getParent())) {
                        // Two attributes of one element are ordered by that element's attribute
                        // order, not by node number.
                        return ((FleetingElementNode) getParent()).compareAttributeOrder(
                                NameOfNode.makeName(this),
                                NameOfNode.makeName((NodeInfo) other));
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.NAMESPACE) {
                    if (getParent().equals(other.getParent())) {
                        // Within one element, namespace nodes precede attributes, so an attribute
                        // follows a sibling namespace node.
                        return 1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else {
                    if (other.equals(getParent())) {
                        return 1;
                    } else {
                        // An attribute takes its parent's position. Compared with a child of its
                        // own parent, this yields the parent-before-child result, so attributes
                        // precede the element's children.
                        return getParent().compareOrder(other);
                    }
                }

            case Type.NAMESPACE:
                if (other.getNodeKind() == Type.NAMESPACE) {
                    if (getParent().equals(other.getParent())) {
                        int n1 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(getLocalPart());
                        int n2 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(((NodeInfo) other).getLocalPart());
                        // Equal prefixes under one parent already returned 0 at the top, so this
                        // branch never yields 0.
                        return n1 < n2 ? -1 : +1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (getParent().equals(other.getParent())) {
                        return -1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else {
                    if (other.equals(getParent())) {
                        return 1;
                    } else {
                        return getParent().compareOrder(other);
                    }
                }

            case Type.ELEMENT:
                if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                    // an element precedes its own attributes and namespaces
                    if (equals(other.getParent())) {
                        return -1;
                    } else {
                        return compareOrder(other.getParent());
                    }
                } else {
                    // The cast requires the other node to be a FleetingNode. Otherwise
                    // ClassCastException is thrown, as documented above.
                    return Integer.compare(getNodeNumber(), ((FleetingNode) other).getNodeNumber());
                }

            case Type.TEXT:
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                    // Against an attribute or namespace node, a text, comment or PI node is placed
                    // relative to that node's owning element.
                    return compareOrder(other.getParent());
                } else {
                    return Integer.compare(getNodeNumber(), ((FleetingNode) other).getNodeNumber());
                }

            default:
                // Only the kinds handled above are expected. Any other kind is treated as an
                // illegal state.
                throw new IllegalStateException();
        }
    }

    @Override
    public final UnicodeString getUnicodeStringValue() {
        if (stringValue == null) {
            // The string value exists only when setStringValue supplied one.
            throw new UnsupportedOperationException("The string value of a streamed node is not available");
        } else {
            return stringValue;
        }
    }

    /**
     * Ask whether the node has a fingerprint
     *
     * @return true if a call on getFingerprint will return a result other than -1
     */
    @Override
    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Get the fingerprint of the node, used for matching names
     *
     * @return an integer fingerprint; two nodes with the same fingerprint represent
     *         elements or attributes having the same name. This may sometimes return -1 in the case
     *         of unnamed nodes
     */
    @Override
    public final int getFingerprint() {
        if (nodeName == null) {
            return -1;
        } else {
            // The fingerprint is obtained from the name pool on every call; it is not cached in
            // the node.
            return nodeName.obtainFingerprint(getNamePool());
        }
    }

    public final NodeName getNodeName() {
        return nodeName;
    }

    /**
     * Get the local name of this node.
     *
     * @return The local name of this node.
     *         For a node with no name, return an empty string.
     */
    @Override
    public final /*@NotNull*/ String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    /**
     * Get the URI part of the name of this node. This is the URI corresponding to the
     * prefix, or the URI of the default namespace if appropriate.
     *
     * @return The URI of the namespace of this node. For an unnamed node, or for
     *         an element or attribute in no namespace, return NamespaceUri.NULL.
     */
    @Override
    public final NamespaceUri getNamespaceUri() {
        return nodeName == null ? NamespaceUri.NULL : nodeName.getNamespaceUri();
    }

    /**
     * Get the display name of this node. For elements and attributes this is [prefix:]localname.
     * For unnamed nodes, it is an empty string.
     *
     * @return The display name of this node.
     *         For a node with no name, return an empty string.
     */
    @Override
    public final /*@NotNull*/ String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    /**
     * Get the prefix part of the name of this node. This is the name before the ":" if any.
     *
     * @return the prefix part of the name. For an unnamed node, return an empty string.
     */

    public final /*@NotNull*/ String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    /**
     * Get the NamePool used for the names in this document
     *
     * @return the NamePool
     */

    public NamePool getNamePool() {
        return root.getNamePool();
    }

    /**
     * Get the type annotation of this node, if any. The type annotation is represented
     * as SchemaType object.
     *
     * @return the type annotation of the node, or null if none has been set
     */
    public final SchemaType getSchemaType() {
        return typeAnnotation;
    }

    /**
     * Get the typed value.
     *
     * @return the typed value, obtained by atomizing this node according to its type annotation
     * @throws net.sf.saxon.trans.XPathException
     *          where no typed value is available
     */
    public AtomicSequence atomize() throws XPathException {
        // A type annotation must have been set. Otherwise there is nothing to atomize against.
        return typeAnnotation.atomize(this);
    }

    /**
     * Get parent node. Returns null where the current node has no parent.
     */
    public final NodeInfo getParent() {
        return parent;
    }

    /**
     * Axes that are always empty for this node kind yield an empty iterator. Every other axis
     * throws. The XPathException carrying code SXST0061 is wrapped in an unchecked exception
     * because the axis methods declare no checked exceptions.
     */
    private SequenceIterator notStreamable(int axis) {
        if (AxisInfo.isAlwaysEmpty(axis, nodeKind)) {
            return EmptyIterator.INSTANCE;
        } else {
            XPathException err = new XPathException("Navigation using " + AxisInfo.axisName[axis] +
                    " axis is not supported from a streamed input node",
                    "SXST0061");
            throw new UnsupportedOperationException(err);
        }
    }

    /**
     * Get an iterator over the ancestor axis
     */

    public SequenceIterator iterateAncestorAxis(NodePredicate predicate) {
        if (AxisInfo.isAlwaysEmpty(AxisInfo.ANCESTOR, nodeKind)) {
            return EmptyIterator.INSTANCE;
        }
        // Ancestor navigation is possible because each node keeps its parent link. Steps follow
        // getParent.
        IncrementalIterator iter = new IncrementalIterator(this, GNode::getParent);
        if (predicate == null) {
            return iter;
        } else {
            return Navigator.filter(iter, predicate);
        }
    }

    public SequenceIterator iterateAncestorOrSelfAxis(NodePredicate predicate) {
        if (AxisInfo.isAlwaysEmpty(AxisInfo.ANCESTOR_OR_SELF, nodeKind)) {
            return EmptyIterator.INSTANCE;
        }
        SequenceIterator ancestors = iterateAncestorAxis(predicate);
        // Adds this node to the ancestors, with the predicate applied to it as well.
        return Navigator.orSelf(this, ancestors, predicate);
    }


    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.CHILD);
    }

    public SequenceIterator iterateDescendantAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.DESCENDANT);
    }

    public SequenceIterator iterateDescendantOrSelfAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.DESCENDANT_OR_SELF);
    }

    public SequenceIterator iterateFollowingAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.FOLLOWING);
    }

    public SequenceIterator iterateFollowingOrSelfAxis(NodePredicate predicate) {
        return notStreamable(13);
    }

    public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.FOLLOWING_SIBLING);
    }

    public SequenceIterator iterateFollowingSiblingOrSelfAxis(NodePredicate predicate) {
        return notStreamable(14);
    }

    public SequenceIterator iteratePrecedingAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.PRECEDING);
    }

    public SequenceIterator iteratePrecedingOrSelfAxis(NodePredicate predicate) {
        return notStreamable(15);
    }

    public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
        return notStreamable(AxisInfo.PRECEDING_SIBLING);
    }

    public SequenceIterator iteratePrecedingSiblingOrSelfAxis(NodePredicate predicate) {
        return notStreamable(16);
    }

    public String getAttributeValue(NamespaceUri uri, String local) {
        // Attribute values are not reachable from this node, so every lookup reports absence.
        return null;
    }

    public NodeInfo getRoot() {
        return root;
    }

    public boolean hasChildNodes() {
        // Consistent with the child axis not being navigable from this node.
        return false;
    }


    /**
     * The identifier is built from the document number, the node number and, for attributes and
     * namespaces, an index within the parent. For example, document 3, parent element number 7 and
     * attribute index 2 give "s3f7a2".
     */
    public void generateId(StringBuilder buffer) {

        switch (getNodeKind()) {
            case Type.ATTRIBUTE:
                getParent().generateId(buffer);
                int attIndex = ((FleetingElementNode) getParent()).getAttributeIndex(getNamespaceUri(), getLocalPart());
                buffer.append('a').append(attIndex);
                return;
            case Type.NAMESPACE:
                getParent().generateId(buffer);
                int nsIndex = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(getLocalPart());
                buffer.append('n').append(nsIndex);
                return;
            case Type.DOCUMENT:
                // A document node has no "f" part, so its id cannot collide with that of a node
                // inside the document.
                buffer.append("s").append(Math.abs(getTreeInfo().getDocumentNumber()));
                return;
            default:
                buffer.append("s").append(Math.abs(getTreeInfo().getDocumentNumber())).append("f")
                        .append(nodeNumber);
        }

    }


    /**
     * Get the in-scope namespaces. Not available for a streamed node of this kind.
     *
     * @return null
     */
    public NamespaceMap getInScopeNamespaces() {
        // Namespaces are not held for this kind of node, so null is returned rather than an empty
        // map.
        return null;
    }

    /**
     * Determine whether this node is a streamed node
     *
     * @return true if the node is streamed
     */
    @Override
    public boolean isStreamed() {
        return true;
    }

    @Override
    public void setSystemId(String systemId) {
        // no action
    }

    /**
     * Get the namespace declarations of this node. Not supported for a streamed node of this kind.
     *
     * @param buffer an array of NamespaceBindings to be used as scratch space.
     * @throws UnsupportedOperationException always
     */
    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get all in-scope namespaces
     *
     * @return null; the namespaces are not available for a streamed node of this kind
     */
    @Override
    public NamespaceMap getAllNamespaces() {
        return null;
    }


}

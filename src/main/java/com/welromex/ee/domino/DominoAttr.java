/*
 * Wraps one DOM Attr as a Saxon attribute node, keeping the owning tree, the wrapping DominoNode
 * parent and the DOM attribute. Names come from the DOM attribute's local name or node name, and
 * the string value is the DOM value, atomized as untypedAtomic. Equality and hashing use the
 * parent and the expanded name, not the wrapper object, because new wrappers are made each time
 * the attribute axis is read. Document order is delegated to the DOM's compareDocumentPosition.
 * Child and sibling axes are empty, and the generated id extends the parent element's id.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * This class represents an attribute of a DomNode. Values in the DOM
 * representation are always strings, so the annotation is always UNTYPED_ATOMIC.
 */

public class DominoAttr implements NodeInfo {

    private final DominoTree tree;
    private final DominoNode parent;
    private final Attr domAttr;

    public DominoAttr(DominoTree tree, DominoNode parent, Attr domAttr) {
        this.tree = tree;
        this.parent = parent;
        this.domAttr = domAttr;
    }


    /**
     * Get the effective boolean value (EBV) of the node
     *
     * @return the EBV (always true)
     * @throws net.sf.saxon.trans.XPathException
     *          if the node cannot be converted
     *          to a boolean, for example a namespace node
     */
    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    @Override
    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers built separately for the same attribute of the same element compare equal
        // here, since only the parent and the local name and namespace are compared.
        return other instanceof DominoAttr &&
                parent.equals(((DominoAttr) other).parent) &&
                getLocalPart().equals(((DominoAttr) other).getLocalPart()) &&
                getNamespaceUri().equals(((DominoAttr) other).getNamespaceUri());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because equal attributes share both name parts; attributes with
        // the same name on different elements share a hash code.
        return getLocalPart().hashCode() ^ getNamespaceUri().hashCode();
    }

    @Override
    public String getSystemId() {
        return tree.getSystemId();
    }

    @Override
    public void setSystemId(String systemId) {

    }

    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    @Override
    public int compareOrder(GNode other) {
        Node otherDomNode;
        if (other instanceof DominoAttr) {
            otherDomNode = ((DominoAttr)other).domAttr;
        } else if (other instanceof DominoNode) {
            otherDomNode = ((DominoNode)other).getDomNode();
        } else {
            // For node kinds other than these two, the other node's own comparison is used and its
            // sign is flipped.
            return -other.compareOrder(this);
        }
        // Equal attributes return 0 before the DOM is queried.
        if (equals(other)) {
            return 0;
        }
        // Calls that lock this same DOM attribute object run one at a time.
        synchronized(domAttr) {
            final short relationship = domAttr.compareDocumentPosition(otherDomNode);
            // The other node precedes or contains this attribute, so this attribute sorts after
            // it; for example, its owning element is reported as containing it, which gives +1.
            if ((relationship & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINS)) != 0) {
                return +1;
            } else if ((relationship & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0) {
                return -1;
            }
        }
        // should never happen
        throw new AssertionError();
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    @Override
    public int getFingerprint() {
        return -1;
    }

    @Override
    public String getLocalPart() {
        // The DOM local name is null for nodes created without namespace support. In that case the
        // text after the first colon of the node name is used, so "xlink:href" gives "href" and
        // "id" stays "id".
        String s = domAttr.getLocalName();
        if (s == null) {
            String n = domAttr.getNodeName();
            int colon = n.indexOf(':');
            if (colon >= 0) {
                return n.substring(colon + 1);
            } else {
                return n;
            }
        } else {
            return s;
        }
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.of(domAttr.getNamespaceURI());
    }

    @Override
    public String getDisplayName() {
        return domAttr.getNodeName();
    }

    @Override
    public String getPrefix() {
        // The text before the first colon, or the empty string when the name has no colon.
        String name = domAttr.getNodeName();
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        } else {
            return name.substring(0, colon);
        }
    }

    @Override
    public SchemaType getSchemaType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    @Override
    public NodeInfo getParent() {
        return parent;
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
    public String getAttributeValue(NamespaceUri uri, String local) {
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        // The root is reached through the owning element.
        return getParent().getRoot();
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public void generateId(StringBuilder buffer) {
        // The id is the parent element's id, then "a", then the fingerprint of the attribute's
        // name. allocateFingerprint also adds the name to the tree's name pool if it is not there
        // yet.
        getParent().generateId(buffer);
        buffer.append("a");
        buffer.append(Integer.toString(tree.getNamePool().allocateFingerprint(getNamespaceUri(), getLocalPart())));
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        return null;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return null;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // tidy() is applied to the raw DOM value before it is returned.
        return StringView.of(domAttr.getValue()).tidy();
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        return StringValue.makeUntypedAtomic(getUnicodeStringValue());
    }

    @Override
    public Location saveLocation() {
        return null;
    }
}

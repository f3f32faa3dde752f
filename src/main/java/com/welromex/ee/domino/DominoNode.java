/*
 * Represents a non-attribute node of a DominoTree as a Saxon NodeInfo, identified only by its node
 * number. The tree keeps per-node arrays (depth, next, nameCode) indexed by that number, and node
 * numbers follow document order. Kind, name and namespaces are taken from the tree. String values
 * and attributes are read from the underlying DOM node, with attributes wrapped on demand as
 * DominoAttr objects. Axis methods build a matcher over node numbers with
 * Navigator.getNumberedNodeMatcher and hand it to the sibling, descendant, following and preceding
 * iterators. The parent is looked up once and then cached.
 */
package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NamedXNodePredicate;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DominoNode implements NodeInfo, VirtualNode {

    private final DominoTree tree;
    /**
     * Index into the tree's depth, next and nameCode arrays; it fixes both identity and document
     * position.
     */
    private final int nodeNr;
    /**
     * Null until getParent resolves it, unless a constructor or setParentNode supplies it.
     */
    private DominoNode parent;

    public DominoNode(DominoTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    public DominoNode(DominoTree tree, int nodeNr, DominoNode parent) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.parent = parent;
    }

    public final int getNodeNr() {
        return nodeNr;
    }

    protected void setParentNode(DominoNode parent) {
        this.parent = parent;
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

    /**
     * Underlying DOM method
     *
     * @return DOM node underlying the NodeInfo object
     */
    @Override
    public Node getRealNode() {
        // Both VirtualNode accessors return the DOM node that the tree holds for this node number.
        return getDomNode();
    }

    @Override
    public Node getUnderlyingNode() {
        return getDomNode();
    }

    public Node getDomNode() {
        return tree.getDomNode(nodeNr);
    }

    @Override
    public int compareOrder(/*@NotNull*/ GNode other) {
        if (other instanceof DominoNode) {
            // Node numbers follow document order, so the sign of the difference decides: node 5
            // against node 9 gives -4 and returns -1.
            int c = nodeNr - ((DominoNode) other).nodeNr;
            return Integer.compare(c, 0);
        } else if (other instanceof DominoAttr) {
            // Attribute and namespace nodes do the comparison themselves, and the result is
            // negated to keep this node's point of view.
            return -other.compareOrder(this);
        } else if (other instanceof NamespaceNode) {
            return -other.compareOrder(this);
        } else {
            // Any other node class is not expected in a comparison.
            throw new AssertionError(other.getClass());
        }
    }

    public boolean isAncestorOrSelf(/*@Nullable*/ NodeInfo d) {
        if (d instanceof DominoAttr) {
            // An attribute is treated as its owning element, so this node is its ancestor when it
            // is an ancestor-or-self of that element.
            return isAncestorOrSelf((NodeInfo) d.getParent());
        }
        if (d instanceof DominoNode) {
            if (tree != ((DominoNode) d).tree) {
                return false;
            }
            int dn = ((DominoNode) d).nodeNr;
            // An ancestor always has a lower node number than its descendants.
            if (nodeNr > dn) {
                // ancestor must precede descendant
                return false;
            }
            if (nodeNr == dn) {
                return true;
            }
            if (!hasChildNodes()) {
                // a node without children has no descendants
                return false;
            }
            // A descendant must be deeper than this node.
            if (tree.depth[nodeNr] >= tree.depth[dn]) {
                return false;
            }

            // see if there is any node at the same level between this node and the ancestor. If not, we've found it.
            int n = nodeNr;
            while (true) {
                // next[n] is either a following sibling with a higher number, or a lower number
                // that links back up to the parent level, or negative when there is none.
                int nextSib = tree.next[n];
                // No sibling of this node or of its ancestors falls at or before dn, so dn lies
                // inside this subtree. Example: this is node 3 and dn is 7; next[3] = 10 gives
                // true. If next[3] = 6, sibling 6 sits between them and the result is false.
                if (nextSib < 0 || nextSib > dn) {
                    return true;
                }
                // The walk has climbed to a depth-0 node, so no intervening sibling was found.
                if (tree.depth[nextSib] == 0) {
                    return true;
                }
                if (nextSib < n) {
                    // it's a level change: continue from the parent
                    n = nextSib;
                } else {
                    // a following sibling lies between this node and d
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void generateId(/*@NotNull*/ StringBuilder buffer) {
        // The id is "d", the tree's document number, a letter for the node kind, then the node
        // number, so it is unique across documents.
        buffer.append("d");
        buffer.append(Long.toString(tree.getDocumentNumber()));
        buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(nodeNr));
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        // Elements without the attribute flag skip the DOM lookup. An empty namespace is passed to
        // getNamedItemNS as null, since the DOM uses null for no namespace.
        if (hasAttributes()) {
            String ns = uri.isEmpty() ? null : uri.toString();
            Node att = getDomNode().getAttributes().getNamedItemNS(ns, local);
            return att == null ? null : att.getNodeValue();
        } else {
            return null;
        }
    }

    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    @Override
    public /*@Nullable*/ NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return tree.getNamespaceMap(nodeNr);
    }

    @Override
    public String getDisplayName() {
        // Elements report the DOM node name with any prefix, processing instructions their target,
        // and other kinds the empty string.
        if (getNodeKind() == Type.ELEMENT) {
            return getDomNode().getNodeName();
        } else if (getNodeKind() == Type.PROCESSING_INSTRUCTION) {
            return getLocalPart();
        } else {
            return "";
        }
    }

    @Override
    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public String getLocalPart() {
        try {
            int f = getFingerprint();
            // A fingerprint of -1 marks an unnamed node and gives an empty local name. A
            // NullPointerException has its stack trace printed and is then rethrown unchanged.
            return f == -1 ? "" : tree.getNamePool().getLocalName(f);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int getNodeKind() {
        return tree.getNodeKind(nodeNr);
    }

    @Override
    public DominoNode getParent() {
        // Resolved only once. For the top node the tree returns -1, so parent stays null and the
        // lookup is repeated on every call.
        if (parent == null) {
            int p = tree.getParentNodeNr(nodeNr);
            if (p == -1) {
                parent = null;
            } else {
                parent = tree.getNode(p);
            }
        }
        return parent;
    }

    @Override
    public String getPrefix() {
        if (getNodeKind() == Type.ELEMENT) {
            String name = getDomNode().getNodeName();
            int colon = name.indexOf(':');
            if (colon < 0) {
                return "";
            } else {
                return name.substring(0, colon);
            }
        } else {
            return "";
        }
    }

    @Override
    public DominoNode getRoot() {
        // Comes from the tree directly rather than by walking up the parents.
        return tree.getRootNode();
    }

    @Override
    public String getSystemId() {
        return tree.getSystemId();
    }

    @Override
    public void setSystemId(String uri) {
        // no-op
    }

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        int fp = getFingerprint();
        // Unnamed nodes (fingerprint -1) have no namespace; otherwise the URI comes from the name
        // pool.
        return fp == -1 ? NamespaceUri.NULL : tree.getNamePool().getURI(fp);
    }

    @Override
    public boolean hasChildNodes() {
        int kind = getNodeKind();
        // Only elements and documents have children, and the first child, if any, is node nr+1 at
        // a greater depth. Example: element 4 at depth 2 followed by node 5 at depth 3 gives true;
        // if node 5 is at depth 2 it is a sibling, so the result is false.
        return (kind == Type.ELEMENT || kind == Type.DOCUMENT) && tree.depth[nodeNr + 1] > tree.depth[nodeNr];
    }

    public boolean hasAttributes() {
        // Bit 25 of nameCode is tested as the element's has-attributes flag.
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & 1 << 25) != 0;
    }

    public boolean hasNamespaces() {
        // Bit 26 of nameCode is tested as the element's has-namespace-declarations flag.
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & 1 << 26) != 0;
    }

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses tree identity and the node number.
        return System.identityHashCode(tree) ^ nodeNr;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DominoNode &&
                ((DominoNode)other).tree == tree &&
                ((DominoNode)other).nodeNr == nodeNr;
    }

    @Override
    public SequenceIterator iterateAttributeAxis(NodePredicate predicate) {
        if (!hasAttributes()) {
            return EmptyIterator.INSTANCE;
        }
        final Node element = getDomNode();

        // special case when a single named attribute is wanted
        if (predicate instanceof NamedXNodePredicate) {
            NamedXNodePredicate fpTest = (NamedXNodePredicate)predicate;
            int fingerprint = ((NamedXNodePredicate) predicate).getRequiredFingerprint();
            // Element tests and unknown fingerprints fall through to the full scan below.
            if (fpTest.getNodeKind() != Type.ATTRIBUTE || fingerprint == -1) {
                // no-op
            } else {
                // fingerprint of the name is known
                StructuredQName qName = getConfiguration().getNamePool().getStructuredQName(fingerprint);
                NamespaceUri uri = qName.getNamespaceUri();
                String ns = uri.isEmpty() ? null : uri.toString();
                String local = qName.getLocalPart();
                synchronized (getDomNode()) {
                    Attr attr = (Attr) element.getAttributes().getNamedItemNS(ns, local);
                    if (attr == null) {
                        return EmptyIterator.INSTANCE;
                    } else {
                        DominoAttr wrappedAttr = new DominoAttr(tree, this, attr);

                        // When the fingerprint alone decides the match, the full predicate test is
                        // skipped.
                        if (fpTest.isFingerprintSufficient() || predicate.test(wrappedAttr)) {
                            return SingletonIterator.makeIterator(wrappedAttr);
                        } else {
                            return EmptyIterator.INSTANCE;
                        }
                    }
                }
            }
        }

        // General path: every attribute is wrapped, except namespace declarations, and the list is
        // then filtered by the predicate.
        synchronized (getDomNode()) {
            List<NodeInfo> list = new ArrayList<>();
            NamedNodeMap atts = element.getAttributes();
            if (atts != null) {
                int attsLen = atts.getLength();
                for (int i = 0; i < attsLen; i++) {
                    String name = atts.item(i).getNodeName();
                    // Only names starting with "xmlns" that are exactly "xmlns" or continue with
                    // ':' are dropped. For example, "xmlns" and "xmlns:a" are excluded, while
                    // "xmlnsfoo" and "id" are kept.
                    if (!name.startsWith("xmlns") || (name.length() != 5 && name.charAt(5) != ':')) {
                        list.add(new DominoAttr(tree, this, (Attr) atts.item(i)));
                    }
                }
            }
            return Navigator.filter(new ListIterator.Of<>(list), predicate);
        }
    }

    @Override
    public SequenceIterator iterateNamespaceAxis(/*@Nullable*/ NodePredicate predicate) {

        // Only elements have namespace nodes.
        int type = getNodeKind();
        if (type != Type.ELEMENT) {
            return EmptyIterator.INSTANCE;
        }

        SequenceIterator unfiltered;
        if (hasNamespaces()) {
            unfiltered = NamespaceNode.makeIterator(this, predicate);
        } else {
            // With no declarations here, an element whose parent is also an element still builds
            // its namespace nodes through NamespaceNode.makeIterator.
            DominoNode parent = getParent();
            if (parent.getNodeKind() == Type.ELEMENT) {
                unfiltered = NamespaceNode.makeIterator(this, predicate);
            } else {
                // Under a non-element parent, the result is just the xml namespace binding.
                NamespaceBinding xml = NamespaceBinding.XML;
                unfiltered = SingletonIterator.makeIterator(new NamespaceNode(this, xml, 0));
            }
        }
        return Navigator.filter(unfiltered, predicate);
    }

    @Override
    public SequenceIterator iterateChildAxis(final NodePredicate predicate) {
        if (hasChildNodes()) {
            // Children are read from the tree's node arrays by a SiblingIterator that starts from
            // this node.
            return new SiblingIterator(tree, this, Navigator.getNumberedNodeMatcher(predicate, tree), true);

        } else {
            return EmptyIterator.INSTANCE;
        }
    }

    @Override
    public SequenceIterator iterateDescendantAxis(final NodePredicate predicate) {
        // Fast path: on a document node, a named element test uses the tree's per-name list of
        // elements instead of scanning every descendant.
        if (getNodeKind() == Type.DOCUMENT && predicate instanceof NamedXNodePredicate) {
            int fingerprint = ((NamedXNodePredicate) predicate).getRequiredFingerprint();
            NamedXNodePredicate fpTest = (NamedXNodePredicate)predicate;
            if (fpTest.getNodeKind() != Type.ELEMENT || fingerprint == -1) {
                // no-op;
            } else {
                // fingerprint of the element name is known: use the tree's list of elements with that name
                SequenceIterator iter = tree.getAllElements(fingerprint);
                // The per-name list is returned as is when the fingerprint fully decides the
                // match; otherwise it is filtered by the full predicate.
                if (fpTest.isFingerprintSufficient()) {
                    return iter;
                } else {
                    return Navigator.filter(iter, predicate);
                }
            }
        }

        final IntPredicate matcher = Navigator.getNumberedNodeMatcher(predicate, tree);
        if (hasChildNodes()) {
            // DescendantIterator walks the node numbers after this one while their depth stays
            // greater than this node's depth.
            return new DescendantIterator(tree, this, matcher);
        } else {
            return EmptyIterator.INSTANCE;
        }
    }

    @Override
    public SequenceIterator iterateDescendantOrSelfAxis(final NodePredicate predicate) {
        if (hasChildNodes()) {
            IntPredicate matcher = Navigator.getNumberedNodeMatcher(predicate, tree);
            SequenceIterator descendants = new DescendantIterator(tree, this, matcher);
            // The node itself comes first in document order, ahead of its descendants, when the
            // predicate accepts it or there is no predicate.
            if (predicate == null || predicate.test(this)) {
                return new PrependIterator(this, descendants);
            } else {
                return descendants;
            }
        } else {
            // With no children, the result is this node alone, if it passes the predicate.
            return Navigator.filteredSingleton(this, predicate);
        }
    }

    @Override
    public SequenceIterator iterateFollowingAxis(final NodePredicate predicate) {
        int type = getNodeKind();
        final IntPredicate matcher = Navigator.getNumberedNodeMatcher(predicate, tree);
        if (type == Type.ATTRIBUTE || type == Type.NAMESPACE) {
            // Attribute and namespace kinds start the following axis from their parent element,
            // with the flag set to true.
            return new FollowingIterator(tree, getParent(), matcher, true);
        }

        int depth = tree.depth[nodeNr];
        // A depth-0 node has no following nodes.
        if (depth == 0) {
            return EmptyIterator.INSTANCE;
        }
        return new FollowingIterator(tree, this, matcher, false);
    }

    @Override
    public SequenceIterator iterateFollowingSiblingAxis(final NodePredicate predicate) {
        int type = getNodeKind();
        // Depth-0, attribute and namespace nodes have no siblings.
        if (type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
            return EmptyIterator.INSTANCE;
        } else {
            return new SiblingIterator(tree, this, Navigator.getNumberedNodeMatcher(predicate, tree), false);
        }
    }

    @Override
    public SequenceIterator iteratePrecedingAxis(final NodePredicate predicate) {
        IntPredicate matcher = Navigator.getNumberedNodeMatcher(predicate, tree);
        return new PrecedingIterator((DominoTree)getTreeInfo(), this, matcher, false);
    }

    @Override
    public SequenceIterator iteratePrecedingSiblingAxis(final NodePredicate predicate) {
        int type = getNodeKind();
        if (type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
            return EmptyIterator.INSTANCE;
        } else {
            return new PrecedingSiblingIterator(tree, this, Navigator.getNumberedNodeMatcher(predicate, tree));
        }
    }

    /**
     * Get the typed value of the item.
     *
     * @return the typed value of the item
     */
    @Override
    public AtomicSequence atomize() throws XPathException {
        // Comments and processing instructions atomize to xs:string; all other kinds atomize to
        // untypedAtomic.
        switch (getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return StringValue.makeUStringValue(getUnicodeStringValue());
            default:
                return StringValue.makeUntypedAtomic(getUnicodeStringValue());
        }
    }

    /**
     * Return the string value of the item. For a document or element node
     * this is the concatenation of the values of all descendent text nodes.
     * For comment and PI nodes, it is the content of the node, without the
     * delimiters.
     *
     * @return the string value of the item
     */
    @Override
    public UnicodeString getUnicodeStringValue() {
        switch (getNodeKind()) {
            case Type.DOCUMENT:
            case Type.ELEMENT:
                // The value is the concatenated text of the DOM descendants, built by
                // DOMNodeWrapper.expandStringValue from the child list.
                if (hasChildNodes()) {
                    NodeList children = getDomNode().getChildNodes();
                    UnicodeBuilder sb = new UnicodeBuilder();
                    DOMNodeWrapper.expandStringValue(children, sb);
                    return sb.toUnicodeString();
                } else {
                    return EmptyUnicodeString.getInstance();
                }
            case Type.ATTRIBUTE:
                return emptyIfNull(((Attr)getDomNode()).getValue());

            case Type.TEXT:
                // Adjacent DOM text nodes are handled as a single text node.
                UnicodeString value = emptyIfNull(getDomNode().getNodeValue());
                // Bit 27 of nameCode marks a text node whose following DOM siblings are text or
                // CDATA, to be merged with it. Example: a text node "ab", then CDATA "cd", then an
                // element, gives "abcd". The loop stops at the first sibling of another type, or
                // at the end.
                if ((tree.nameCode[nodeNr] & 1 << 27) != 0) {
                    Node textNode;
                    // if there are adjacent text node siblings, they must be concatenated
                    UnicodeBuilder buffer = new UnicodeBuilder();
                    buffer.accept(value);
                    textNode = getDomNode();
                    while ((textNode = textNode.getNextSibling()) != null &&
                            (textNode.getNodeType() == Node.TEXT_NODE || textNode.getNodeType() == Node.CDATA_SECTION_NODE)) {
                        buffer.accept(emptyIfNull(textNode.getNodeValue()));
                    }
                    return buffer.toUnicodeString();
                } else {
                    return value;
                }
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return emptyIfNull(getDomNode().getNodeValue());
            default:
                return EmptyUnicodeString.getInstance();
        }
    }

    private static UnicodeString emptyIfNull(/*@Nullable*/ String s) {
        // A null DOM value becomes the empty string; otherwise the value is wrapped and tidied.
        return s == null ? EmptyUnicodeString.getInstance() : StringView.of(s).tidy();
    }

    @Override
    public Location saveLocation() {
        return null;
    }

}

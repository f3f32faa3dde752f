/*
 * Tests the Domino tree, which an Erector builds from a namespace-aware DOM Document: the
 * node-numbering scheme, every navigation axis, names, string values, namespaces, ID and
 * unparsed-entity lookup, document order and growth to large trees. Most tests run against one
 * fixed document whose nodes are fetched by number; label turns each node into a short string so
 * that axis results can be compared as lists. named builds a name test with a fingerprint from the
 * same name pool, which lets a test exercise the name-based lookups.
 */
package com.welromex.ee.domino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.NamedXNodePredicate;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class DominoTreeTest {

    /**
     * Numbered in document order: document 0, c0 1, root 2, a 3, the text 4 (t1, the CDATA t2 and
     * t3 form one text node), p:b 5, c 6, pi 7, d 8, c1 9; attributes and namespaces get no
     * numbers.
     */
    private static final String XML = "<!--c0--><root xmlns='urn:d' xmlns:p='urn:p' p:at='v1' plain='v2'>"
            + "<a xml:id=' ida '>t1<![CDATA[t2]]>t3</a><p:b><c/><?pi data?></p:b><d xmlns=''/><!--c1--></root>";

    private final Configuration config = new Configuration();
    /**
     * Built with Erector directly rather than DominoTree.makeTree, which refuses without a
     * licence, as the first test shows.
     */
    private final DominoTree tree = build(parse(XML));
    // node numbers in document order
    private final DominoNode doc = tree.getNode(0), c0 = tree.getNode(1), root = tree.getNode(2), a = tree.getNode(3),
            text = tree.getNode(4), b = tree.getNode(5), c = tree.getNode(6), pi = tree.getNode(7), d = tree.getNode(8),
            c1 = tree.getNode(9);

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private DominoTree build(Document dom) {
        return new Erector(dom, "file:/test.xml", config).erect();
    }

    /**
     * Prefixes by kind keep node kinds apart in expected lists: ' for text, # for comments, @ for
     * attributes, ns: for namespace prefixes, / for the document.
     */
    private static String label(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.TEXT:
                return "'" + node.getUnicodeStringValue();
            case Type.COMMENT:
                return "#" + node.getUnicodeStringValue();
            case Type.ATTRIBUTE:
                return "@" + node.getDisplayName();
            case Type.NAMESPACE:
                // The local part of a namespace node is its prefix, so the default namespace
                // appears as a bare "ns:".
                return "ns:" + node.getLocalPart();
            case Type.DOCUMENT:
                return "/";
            default:
                return node.getDisplayName();
        }
    }

    private static List<String> labels(SequenceIterator iter) {
        List<String> result = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(label((NodeInfo) item));
        }
        return result;
    }

    private static List<String> list(String... labels) {
        return List.of(labels);
    }

    /**
     * The fingerprint is allocated in the tree's own name pool, so a match by number corresponds
     * to a match by name. Declaring the fingerprint sufficient allows the tree to test by
     * fingerprint alone.
     */
    private NamedXNodePredicate named(int kind, String uri, String local) {
        int fp = config.getNamePool().allocateFingerprint(NamespaceUri.of(uri), local);
        return new NamedXNodePredicate() {
            public int getNodeKind() {
                return kind;
            }

            public int getRequiredFingerprint() {
                return fp;
            }

            public boolean isFingerprintSufficient() {
                return true;
            }

            public boolean test(GNode node) {
                return node.getNodeKind() == kind && ((NodeInfo) node).getFingerprint() == fp;
            }
        };
    }

    @Test
    void makeTreeRefusesWithoutLicence() {
        XPathException e = assertThrows(XPathException.class,
                () -> DominoTree.makeTree(parse(XML), config, "file:/test.xml"));
        assertTrue(e.getMessage().contains("Domino Tree model"));
    }

    @Test
    void childAndDescendantAxes() {
        assertEquals(list("a", "p:b", "d", "#c1"), labels(root.iterateChildAxis(null)));
        // Three DOM siblings, text, CDATA and text, come back as one text child.
        assertEquals(list("'t1t2t3"), labels(a.iterateChildAxis(null)));
        assertEquals(list(), labels(c.iterateChildAxis(null)));
        // the first child fails the test and is skipped
        assertEquals(list("root"), labels(doc.iterateChildAxis(n -> n.getNodeKind() == Type.ELEMENT)));
        assertEquals(list("#c0", "root", "a", "'t1t2t3", "p:b", "c", "pi", "d", "#c1"),
                labels(doc.iterateDescendantAxis(null)));
        assertEquals(list("p:b", "c", "pi"), labels(b.iterateDescendantOrSelfAxis(null)));
        assertEquals(list("c"), labels(c.iterateDescendantOrSelfAxis(null)));
        LookaheadIterator elements = (LookaheadIterator) root.iterateChildAxis(n -> n.getNodeKind() == Type.ELEMENT);
        // The filtered child axis yields exactly a, p:b and d, and hasNext then reports the end
        // without consuming anything.
        assertTrue(elements.hasNext() && elements.next() != null && elements.next() != null && elements.next() != null);
        assertFalse(elements.hasNext());
    }

    @Test
    void parentAndAncestorAxes() {
        assertEquals("a", label(text.getParent()));
        // a later sibling reaches its parent through the stored parent pointer
        assertEquals("root", label(d.getParent()));
        assertEquals("/", label(c0.getParent()));
        assertNull(doc.getParent());
        // Ancestors come nearest first and end at the document node.
        assertEquals(list("p:b", "root", "/"), labels(c.iterateAncestorAxis(null)));
        assertEquals("/", label(pi.getRoot()));
    }

    @Test
    void siblingAxes() {
        assertEquals(list("p:b", "d", "#c1"), labels(a.iterateFollowingSiblingAxis(null)));
        assertEquals(list(), labels(c1.iterateFollowingSiblingAxis(null)));
        // Preceding siblings come in reverse document order, nearest first.
        assertEquals(list("p:b", "a"), labels(d.iteratePrecedingSiblingAxis(null)));
        assertEquals(list("#c0"), labels(root.iteratePrecedingSiblingAxis(null)));
        assertEquals(list(), labels(a.iteratePrecedingSiblingAxis(null)));
        assertEquals(list(), labels(doc.iterateFollowingSiblingAxis(null)));
    }

    @Test
    void followingAndPrecedingAxes() {
        assertEquals(list("p:b", "c", "pi", "d", "#c1"), labels(a.iterateFollowingAxis(null)));
        assertEquals(list(), labels(c1.iterateFollowingAxis(null)));
        // The preceding axis leaves out d's ancestors, root and the document, and walks back in
        // reverse document order to c0.
        assertEquals(list("pi", "c", "p:b", "'t1t2t3", "a", "#c0"), labels(d.iteratePrecedingAxis(null)));
        assertEquals(list(), labels(doc.iteratePrecedingAxis(null)));
    }

    @Test
    void attributeAxisAndNames() {
        // Compared as sets, since the order in which attributes are returned is not asserted.
        assertEquals(new TreeSet<>(list("@p:at", "@plain")), new TreeSet<>(labels(root.iterateAttributeAxis(null))));
        assertEquals(list(), labels(b.iterateAttributeAxis(null)));
        NodeInfo at = (NodeInfo) root.iterateAttributeAxis(named(Type.ATTRIBUTE, "urn:p", "at")).next();
        assertEquals("at", at.getLocalPart());
        assertEquals("urn:p", at.getNamespaceUri().toString());
        assertEquals("p", at.getPrefix());
        assertEquals("v1", at.getUnicodeStringValue().toString());
        assertEquals("root", label(at.getParent()));
        // A name test with no matching attribute gives an empty iterator.
        assertNull(root.iterateAttributeAxis(named(Type.ATTRIBUTE, "", "missing")).next());
        assertEquals("v2", root.getAttributeValue(NamespaceUri.NULL, "plain"));
        // The attribute p:at lives in urn:p, so looking up "at" in no namespace finds nothing.
        assertNull(root.getAttributeValue(NamespaceUri.NULL, "at"));
    }

    @Test
    void nodeNames() {
        // root is in the default namespace urn:d with an empty prefix, so its display name has no
        // prefix.
        assertEquals(list("root", "urn:d", "", "root"),
                list(root.getLocalPart(), root.getNamespaceUri().toString(), root.getPrefix(), root.getDisplayName()));
        assertEquals(list("b", "urn:p", "p", "p:b"),
                list(b.getLocalPart(), b.getNamespaceUri().toString(), b.getPrefix(), b.getDisplayName()));
        // d undeclares the default namespace and so is in no namespace.
        assertEquals("", d.getNamespaceUri().toString());
        assertEquals(list("pi", "pi", ""), list(pi.getLocalPart(), pi.getDisplayName(), pi.getNamespaceUri().toString()));
        // Comments have no name, so both their local part and display name are empty.
        assertEquals(list("", ""), list(c1.getLocalPart(), c1.getDisplayName()));
        // Unnamed nodes report -1 as their fingerprint.
        assertEquals(-1, text.getFingerprint());
    }

    @Test
    void stringValues() throws XPathException {
        // The document's string value joins its text descendants only; the comments and the
        // processing instruction's data are left out.
        assertEquals("t1t2t3", doc.getUnicodeStringValue().toString());
        assertEquals("t1t2t3", text.getUnicodeStringValue().toString());
        assertEquals("data", pi.getUnicodeStringValue().toString());
        assertEquals("c1", c1.getUnicodeStringValue().toString());
        assertEquals("", c.getUnicodeStringValue().toString());
        assertEquals("t1t2t3", ((StringValue) root.atomize()).getStringValue());
    }

    @Test
    void adjacentDomTextIsOneNodeAndEmptyTextNone() {
        // The DOM is edited by hand because a parser would already have merged adjacent text;
        // numbering gives r 1, e 2, the merged text 3 and f 4.
        Document dom = parse("<r><e/><f/></r>");
        Element e = (Element) dom.getDocumentElement().getFirstChild();
        e.appendChild(dom.createTextNode("x"));
        e.appendChild(dom.createCDATASection("y"));
        e.getNextSibling().appendChild(dom.createTextNode(""));
        DominoTree t = build(dom);
        assertEquals(list("'xy"), labels(t.getNode(2).iterateChildAxis(null)));
        // An empty DOM text node produces no node, so f has no children.
        assertFalse(t.getNode(4).hasChildNodes());
    }

    @Test
    void inScopeNamespaces() {
        // root declares a default namespace and p; xml is always in scope.
        assertEquals(list("ns:", "ns:p", "ns:xml"), sorted(labels(root.iterateNamespaceAxis(null))));
        // elements that declare nothing share their parent's namespaces
        assertEquals(list("ns:", "ns:p", "ns:xml"), sorted(labels(c.iterateNamespaceAxis(null))));
        // d undeclares the default namespace, so only p and xml remain.
        assertEquals(list("ns:p", "ns:xml"), sorted(labels(d.iterateNamespaceAxis(null))));
        // A namespace node's parent is the element it was reached from, not the element that
        // declared it.
        assertEquals(c, ((NodeInfo) c.iterateNamespaceAxis(null).next()).getParent());
        assertNull(d.getAllNamespaces().getNamespaceUri(""));
        assertEquals("urn:d", a.getAllNamespaces().getNamespaceUri("").toString());
        NodeInfo p = (NodeInfo) root.iterateNamespaceAxis(n -> ((NodeInfo) n).getLocalPart().equals("p")).next();
        assertEquals("urn:p", p.getUnicodeStringValue().toString());
        assertEquals(list(), labels(text.iterateNamespaceAxis(null)));
    }

    @Test
    void namespacesFixedUpForElementsWithoutDeclarations() {
        Document dom = parse("<r/>");
        // createElementNS adds no xmlns attribute, yet the tree still gives the element, node 2, a
        // binding for its own prefix q.
        dom.getDocumentElement().appendChild(dom.createElementNS("urn:q", "q:e"));
        assertEquals(list("ns:q", "ns:xml"), sorted(labels(build(dom).getNode(2).iterateNamespaceAxis(null))));
    }

    @Test
    void equalNodesHashAlike() {
        // Fetching the same node number twice yields equal objects with equal hash codes, so the
        // set keeps one.
        assertEquals(1, new HashSet<>(List.of(root, tree.getNode(2))).size());
        NamedXNodePredicate plain = named(Type.ATTRIBUTE, "", "plain");
        assertEquals(1, new HashSet<>(List.of(root.iterateAttributeAxis(plain).next(), root.iterateAttributeAxis(plain).next())).size());
    }

    @Test
    void idLookup() {
        // The xml:id value ' ida ' is found after trimming; with the flag set, the element's
        // parent is returned instead of the element itself.
        assertEquals("a", label(tree.selectID("ida", false)));
        assertEquals("root", label(tree.selectID("ida", true)));
        assertNull(tree.selectID("none", false));
        // Here x is node 1, the first y node 2, z 3 and the second y 4, which the expected node
        // number below relies on.
        DominoTree dtd = build(parse("<!DOCTYPE x [<!ATTLIST y k ID #IMPLIED><!NOTATION n SYSTEM 'n'>"
                + "<!ENTITY e SYSTEM 'e.bin' NDATA n>]><x><y k='one'/><z/><y k='one'/></x>"));
        // a DTD-declared ID counts; a repeated value keeps its first element
        assertEquals(2, dtd.selectID("one", false).getNodeNr());
        // The unparsed entity's system identifier is made absolute, so only its ending is checked.
        assertTrue(dtd.getUnparsedEntity("e")[0].endsWith("e.bin"));
    }

    @Test
    void namedTestsUseTheElementIndex() {
        // c inherits the default namespace urn:d, so only that name matches; the same local name
        // in no namespace matches nothing.
        assertEquals(list("c"), labels(doc.iterateDescendantAxis(named(Type.ELEMENT, "urn:d", "c"))));
        assertEquals(list(), labels(doc.iterateDescendantAxis(named(Type.ELEMENT, "", "c"))));
    }

    @Test
    void documentOrder() {
        // Within an element, namespace nodes come before attributes and both come before the
        // children; an attribute counts as lying inside its element.
        NodeInfo plain = (NodeInfo) root.iterateAttributeAxis(named(Type.ATTRIBUTE, "", "plain")).next();
        NodeInfo ns = (NodeInfo) root.iterateNamespaceAxis(null).next();
        assertTrue(root.compareOrder(plain) < 0 && plain.compareOrder(a) < 0 && a.compareOrder(plain) > 0);
        assertTrue(root.compareOrder(ns) < 0 && ns.compareOrder(plain) < 0 && plain.compareOrder(ns) > 0);
        assertTrue(b.compareOrder(d) < 0 && d.compareOrder(b) > 0);
        assertTrue(root.isAncestorOrSelf(pi) && b.isAncestorOrSelf(pi) && root.isAncestorOrSelf(plain));
        assertFalse(a.isAncestorOrSelf(pi) || pi.isAncestorOrSelf(b) || d.isAncestorOrSelf(c1));
    }

    @Test
    void largeTreesGrowAndStayNavigable() {
        // 98 children make exactly 100 nodes, filling the first arrays before the closing node
        for (int n : new int[]{98, 300}) {
            // Node 1 is r and node n+1 is the last e, which has nothing after it.
            DominoTree t = build(parse("<r>" + "<e/>".repeat(n) + "</r>"));
            DominoNode last = t.getNode(n + 1);
            assertEquals(n, labels(t.getNode(1).iterateChildAxis(null)).size());
            // Named descendants are counted across the grown arrays, for both sizes.
            assertEquals(n, labels(t.getNode(0).iterateDescendantAxis(named(Type.ELEMENT, "", "e"))).size());
            assertEquals(list(), labels(last.iterateFollowingAxis(null)));
            assertEquals("r", label(last.getParent()));
        }
    }

    private static List<String> sorted(List<String> labels) {
        return new ArrayList<>(new TreeSet<>(labels));
    }
}

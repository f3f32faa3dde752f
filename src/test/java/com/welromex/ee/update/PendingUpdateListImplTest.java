/*
 * Checks the pending update list on mutable DOM trees. Each kind of update action is applied in
 * its phase, and conflicting actions on one target are rejected with their XUDY codes while the
 * tree stays unchanged. Copy-modify changes only the copy, and the saxon:update and saxon:insert
 * extension elements need a licence. Trees are parsed with namespace-aware DOM and wrapped as
 * MutableDOMNode; at walks them by child index, and xml serializes the underlying DOM for
 * comparison. Each expression and each action's originator is given a static context holding the
 * configuration's package data.
 */
package com.welromex.ee.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.MutableDOMNode;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.SequenceExtent;

class PendingUpdateListImplTest {

    private final Configuration config = new Processor(true).getUnderlyingConfiguration();
    private final XPathContext context = new Controller(config).newXPathContext();
    private final RetainedStaticContext rsc = new RetainedStaticContext();

    PendingUpdateListImplTest() {
        // The package data is set on the shared static context here, before located hands that
        // context to any expression.
        rsc.setPackageData(new PackageData(config));
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private MutableDOMNode tree(String xml) throws Exception {
        // Returns the document node, so at(root, 0) is the document element.
        return MutableDOMNode.makeTree(parse(xml), config);
    }

    private static NodeInfo[] nodes(String xml) throws Exception {
        // Each call parses a separate document and returns its element as the only node to insert
        // or put in place.
        return new NodeInfo[]{new DOMNodeWrapper(parse(xml).getDocumentElement())};
    }

    private static MutableNodeInfo at(NodeInfo node, int... path) {
        for (int i : path) {
            // Indices count all child nodes, including text, comments and processing instructions.
            node = ((List<NodeInfo>) node.children()).get(i);
        }
        return (MutableNodeInfo) node;
    }

    private static MutableNodeInfo att(NodeInfo element, String local) {
        SequenceIterator atts = element.iterateAttributeAxis(null);
        // Returns the first attribute with this local name, or null if there is none.
        for (NodeInfo att; (att = (NodeInfo) atts.next()) != null; ) {
            if (att.getLocalPart().equals(local)) {
                return (MutableNodeInfo) att;
            }
        }
        return null;
    }

    private static NodeName name(String local) {
        return new FingerprintedQName("", NamespaceUri.NULL, local);
    }

    private static String xml(NodeInfo node) throws Exception {
        Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        // Serializes the wrapped DOM node without an XML declaration, so results compare as plain
        // markup.
        t.transform(new DOMSource(((DOMNodeWrapper) node).getUnderlyingNode()), new StreamResult(out));
        return out.toString();
    }

    private <T extends Expression> T located(T originator) {
        originator.setRetainedStaticContext(rsc);
        return originator;
    }

    private PendingUpdateListImpl add(PendingUpdateListImpl pul, PendingUpdateAction... actions) throws XPathException {
        for (PendingUpdateAction action : actions) {
            // Every action gets an originator, an empty-sequence literal with the static context,
            // before it joins the list.
            action.setOriginator(located(Literal.makeEmptySequence()));
            pul.add(action);
        }
        return pul;
    }

    @Test
    void everyKindOfUpdateIsAppliedInItsPhase() throws Exception {
        MutableDOMNode root = tree("<doc><a x='1'><b/></a><c>old</c><?p data?><!--k--><s x='1' y='2'/></doc>");
        // The children of doc are a, c, the processing instruction, the comment and s, at indices
        // 0 to 4.
        MutableNodeInfo a = at(root, 0, 0), c = at(root, 0, 1), s = at(root, 0, 4);
        PendingUpdateListImpl pul = (PendingUpdateListImpl) config.newPendingUpdateList(null);
        add(pul,
            new InsertAction(nodes("<f/>"), a, InsertPosition.FIRST, true),
            new InsertAction(nodes("<l/>"), a, InsertPosition.LAST, true),
            new InsertAction(nodes("<i><j/></i>"), a, InsertPosition.INTO, true),
            new InsertAction(nodes("<p1/>"), c, InsertPosition.BEFORE, true),
            new InsertAction(nodes("<p2 q='r'/>"), c, InsertPosition.AFTER, true),
            new DeleteAction(at(a, 0)),
            new RenameAction(c, name("cc"), true),
            new ReplaceValueAction(c, "new"),
            new ReplaceNodeAction(at(root, 0, 2), nodes("<r/>"), true),
            new ReplaceValueAction(att(a, "x"), "2"),
            new InsertAttributeAction(a, name("y"), BuiltInAtomicType.UNTYPED_ATOMIC, "3", 0, true),
            new DeleteAction(at(root, 0, 3)),
            // x and y swap names, through a temporary name
            new RenameAction(att(s, "x"), name("y"), true), new RenameAction(att(s, "y"), name("x"), true));
        // Applied together, b is deleted, f goes first and l last with i between, p1 and p2
        // surround c, c is both renamed and given the value new, the processing instruction
        // becomes r, and the comment is removed.
        pul.apply(context, Validation.SKIP);
        // The swap gives s x="2" and y="1": each value stays with its attribute under the other
        // name.
        assertEquals("<doc><a x=\"2\" y=\"3\"><f/><i><j/></i><l/></a><p1/><cc>new</cc><p2 q=\"r\"/><r/><s x=\"2\" y=\"1\"/></doc>", xml(root));
        // Only the one tree was changed, so it is the only affected tree.
        assertEquals(Set.of(root), pul.getAffectedTrees());

        // insert nodes (<l1/>, <l2/>) into $a, replace node $b with (text{"t"}, <y/>): every node arrives, in order
        MutableDOMNode two = tree("<a><b/></a>");
        PendingUpdateListImpl many = (PendingUpdateListImpl) config.newPendingUpdateList(null);
        // Builds the insert expression, elaborates it for update, and registers its action in many
        // without applying it.
        located(new InsertExpression(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(List.of(nodes("<l1/>")[0], nodes("<l2/>")[0]))),
                Literal.makeLiteral(at(two, 0)), InsertPosition.INTO, Validation.STRIP, true, true)).makeElaborator().elaborateForUpdate().registerUpdates(context, many);
        located(new ReplaceNodeExpression(Literal.makeLiteral(at(two, 0, 0)),
                Literal.makeLiteral(SequenceExtent.makeSequenceExtent(List.of(((List<NodeInfo>) nodes("<z>t</z>")[0].children()).get(0), nodes("<y/>")[0]))), Validation.STRIP, true))
                .makeElaborator().elaborateForUpdate().registerUpdates(context, many);
        // b is replaced in place by the text t and y, and l1 and l2 are inserted into a after
        // them, each sequence keeping its order.
        many.apply(context, Validation.SKIP);
        assertEquals("<a>t<y/><l1/><l2/></a>", xml(two));
    }

    private String conflict(PendingUpdateAction... actions) {
        // A fresh list with no context is applied, and the local part of the error code that apply
        // throws is returned.
        return assertThrows(XPathException.class,
                () -> add(new PendingUpdateListImpl(null), actions).apply(context, Validation.SKIP)).getErrorCodeLocalPart();
    }

    @Test
    void conflictingUpdatesOfOneTargetAreRejectedBeforeAnyIsApplied() throws Exception {
        MutableDOMNode root = tree("<a x='1' xmlns:p='urn:p'><b>t</b></a>");
        MutableNodeInfo a = at(root, 0), b = at(a, 0);
        NodeName pz = new FingerprintedQName("p", NamespaceUri.of("urn:other"), "z");
        NodeName qz = new FingerprintedQName("q", NamespaceUri.of("urn:q"), "z");
        NodeName qw = new FingerprintedQName("q", NamespaceUri.of("urn:r"), "w");
        // Two renames of b give XUDY0015, two replacements of b give XUDY0016, and two value
        // replacements give XUDY0017.
        assertEquals("XUDY0015", conflict(new RenameAction(b, name("c"), true), new RenameAction(b, name("e"), true)));
        assertEquals("XUDY0016", conflict(new ReplaceNodeAction(b, nodes("<d/>"), true), new ReplaceNodeAction(b, nodes("<e/>"), true)));
        assertEquals("XUDY0017", conflict(new ReplaceValueAction(b, "u"), new ReplaceValueAction(b, "v")));
        // p:z uses prefix p with urn:other, while a binds p to urn:p, so the inserted attribute's
        // namespace conflicts: XUDY0023.
        assertEquals("XUDY0023", conflict(new InsertAttributeAction(a, pz, null, "1", 0, true)));
        // The inserted q:z and x renamed to q:w would bind q to two different URIs on a: XUDY0024.
        assertEquals("XUDY0024", conflict(new InsertAttributeAction(a, qz, null, "1", 0, true),
                new RenameAction(att(a, "x"), qw, true)));
        // Two y attributes inserted on a give XUDY0021, and the valid rename of b in the same list
        // must not take effect either.
        assertEquals("XUDY0021", conflict(new RenameAction(b, name("c"), true),
                new InsertAttributeAction(a, name("y"), null, "1", 0, true),
                new InsertAttributeAction(a, name("y"), null, "2", 0, true)));
        // After every failure the tree is as parsed: b keeps its name and a has no y.
        assertEquals("<a xmlns:p=\"urn:p\" x=\"1\"><b>t</b></a>", xml(root));
    }

    @Test
    void copyModifyChangesTheCopyOnly() throws Exception {
        MutableDOMNode original = tree("<a><b/><c/></a>");
        // The copy is a deep clone of the original DOM, so the two trees share no nodes.
        MutableDOMNode copy = MutableDOMNode.makeTree(
                (Document) original.getUnderlyingNode().cloneNode(true), config);
        // The modify clause deletes b in the copy, and the return clause is the copy itself.
        CopyModifyExpression copyModify = located(new CopyModifyExpression(
                located(new DeleteExpression(Literal.makeLiteral(at(copy, 0, 0)))), Literal.makeLiteral(copy), Validation.SKIP));
        copyModify.setCopyBindings(Literal.makeLiteral(copy));
        // The copy is returned with b deleted, while the original is untouched.
        assertEquals(copy, copyModify.evaluateItem(context));
        assertEquals("<a><c/></a>", xml(copy));
        assertEquals("<a><b/><c/></a>", xml(original));

        // Deleting c of the original, a node outside the copied tree, is refused with XUDY0014.
        CopyModifyExpression outside = located(new CopyModifyExpression(
                located(new DeleteExpression(Literal.makeLiteral(at(original, 0, 1)))), Literal.makeLiteral(copy), Validation.SKIP));
        outside.setCopyBindings(Literal.makeLiteral(copy));
        assertEquals("XUDY0014", assertThrows(XPathException.class, () -> outside.evaluateItem(context)).getErrorCodeLocalPart());
    }

    @Test
    void saxonUpdateAndInsertAreRegisteredAndNeedALicence() {
        StyleNodeFactory factory = config.makeStyleNodeFactory(new Compilation());
        for (String[] c : new String[][]{{"update", "saxon:modify"}, {"insert", "saxon:insert"}}) {
            // The factory creates an extension element in the Saxon namespace, update or insert.
            StyleElement element = factory.newExtensionElement(NamespaceUri.SAXON, c[0]);
            // Initialises it with no attributes and no namespaces before validating.
            element.initialise(new FingerprintedQName("saxon", NamespaceUri.SAXON, c[0]), EmptyAttributeMap.INSTANCE,
                    NamespaceMap.emptyMap(), null, new GenericTreeInfo(config), new PackageData(config));
            // Validation fails for lack of a licence, with a message naming saxon:modify for
            // update and saxon:insert for insert.
            assertEquals("No license file found. A license is needed to use " + c[1],
                    assertThrows(LicenseException.class, () -> element.validate(null)).getMessage());
        }
    }
}

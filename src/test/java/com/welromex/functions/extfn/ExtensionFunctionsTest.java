/*
 * Calls extension-function implementations directly with a bare XPath context. The sequence
 * functions get a list of integers and a predicate function item written in Java, and their
 * results are read back as longs. InScopeNamespacesFn is applied to wrapped DOM nodes and its map
 * result is inspected, and ParseHtml turns a malformed HTML string into a wrapped DOM document.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ExtensionFunctionsTest {

    /**
     * One controller context serves every call, passed to each function as its dynamic context.
     */
    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    /** A function item such as function($x) { $x mod 2 = 0 }, written in Java. */
    private static Function predicate(LongPredicate test) {
        return new Function() {
            @Override
            public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
                // A null test makes the function item throw when called, which lets a test observe
                // when the predicate is actually evaluated.
                if (test == null) {
                    throw new XPathException("predicate failed");
                }
                // The first item of the first argument is cast to Int64Value, so only integer
                // inputs work with this predicate.
                return BooleanValue.get(test.test(((Int64Value) args[0].head()).longValue()));
            }
        };
    }

    /**
     * The input longs become one sequence passed as the first argument, with the predicate as the
     * second; the result is drained item by item, which forces any deferred evaluation to happen
     * inside this method.
     */
    private List<Long> call(SystemFunction fn, Function predicate, long... input) throws XPathException {
        List<Item> items = new ArrayList<>();
        for (long v : input) {
            items.add(new Int64Value(v));
        }
        Sequence result = fn.call(context, new Sequence[]{SequenceExtent.makeSequenceExtent(items), predicate});
        List<Long> out = new ArrayList<>();
        SequenceIterator iter = result.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            out.add(((Int64Value) item).longValue());
        }
        return out;
    }

    @Test
    void itemsFromAndAfterKeepEverythingAfterTheFirstMatch() throws XPathException {
        Function even = predicate(x -> x % 2 == 0);
        // In 1,2,3,4 the first even value is 2: ItemsFrom keeps it and the rest, ItemsAfter drops
        // it, and with no match at all the result is empty.
        assertEquals(List.of(2L, 3L, 4L), call(new Starting.ItemsFrom(), even, 1, 2, 3, 4));
        assertEquals(List.of(3L, 4L), call(new Starting.ItemsAfter(), even, 1, 2, 3, 4));
        assertEquals(List.of(), call(new Starting.ItemsFrom(), even, 1, 3, 5));
    }

    @Test
    void itemsUntilAndBeforeStopAtTheFirstMatch() throws XPathException {
        Function even = predicate(x -> x % 2 == 0);
        // In 1,3,4,5,6 the first even value is 4: ItemsUntil keeps it as its last item,
        // ItemsBefore stops short of it, and with no match ItemsUntil returns the whole input.
        assertEquals(List.of(1L, 3L, 4L), call(new Ending.ItemsUntil(), even, 1, 3, 4, 5, 6));
        assertEquals(List.of(1L, 3L), call(new Ending.ItemsBefore(), even, 1, 3, 4, 5, 6));
        assertEquals(List.of(1L, 3L), call(new Ending.ItemsUntil(), even, 1, 3));
    }

    @Test
    void indexWhereGivesOneBasedPositionsOfMatches() throws XPathException {
        Function even = predicate(x -> x % 2 == 0);
        // 6 and 8 sit at positions 2 and 4 of 5,6,7,8, counted from one.
        assertEquals(List.of(2L, 4L), call(new IndexWhere(), even, 5, 6, 7, 8));
    }

    @Test
    void predicateErrorSurfacesWhenTheResultIsRead() throws XPathException {
        // The failure surfaces as UncheckedXPathException rather than the XPathException the
        // function item throws, because it arises while the helper iterates the result.
        assertThrows(UncheckedXPathException.class, () -> call(new IndexWhere(), predicate(null), 1));
    }

    @Test
    void inScopeNamespacesGivesPrefixToUriMap() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<a:root xmlns:a='urn:a' xmlns='urn:d'><b:child xmlns:b='urn:b'/></a:root>")));
        // The argument is the b:child element, so its map must hold the bindings declared on the
        // root as well as its own.
        Sequence[] child = {new DOMNodeWrapper(doc.getDocumentElement().getFirstChild())};
        MapItem map = (MapItem) new InScopeNamespacesFn().call(context, child);
        assertEquals("urn:a", ((StringValue) map.get(new StringValue("a"))).getStringValue());
        assertEquals("urn:b", ((StringValue) map.get(new StringValue("b"))).getStringValue());
        // The default namespace is keyed by the empty string.
        assertEquals("urn:d", ((StringValue) map.get(new StringValue(""))).getStringValue());
        // A document node has no namespace map.
        assertSame(EmptySequence.getInstance(), new InScopeNamespacesFn().call(context, new Sequence[]{new DOMNodeWrapper(doc)}));
    }

    @Test
    void parseHtmlRepairsMalformedHtml() throws XPathException {
        // The unclosed p and br elements and the missing html element are repaired: the result has
        // an html root and two paragraphs, the second holding just "two".
        Sequence result = new ParseHtml().call(context, new Sequence[]{new StringValue("<title>T</title><p>one<p>two<br>")});
        Document doc = (Document) ((VirtualNode) result.head()).getUnderlyingNode();
        assertEquals("html", doc.getDocumentElement().getLocalName());
        NodeList paragraphs = doc.getElementsByTagNameNS("*", "p");
        assertEquals(2, paragraphs.getLength());
        assertEquals("two", paragraphs.item(1).getTextContent());
    }
}

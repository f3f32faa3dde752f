/*
 * Tests IndexedFilterExpression, which selects from a base sequence the items whose key, given by
 * a use expression, matches any value in a search sequence. Matching uses either general (=) or
 * value (eq) comparison. The find helper builds one DOM element per key, runs the filter and
 * reports the positions of the matches. The tests check how untyped keys compare with strings and
 * numbers, and which errors arise when they cannot.
 */
package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

class IndexedFilterExpressionTest {

    private final Configuration config = new Processor(true).getUnderlyingConfiguration();
    private final XPathContext context = new Controller(config).newXPathContext();

    /** The use expression of $base[@k = $search], as the compiler hands it over: the untyped value of @k. */
    private static final class Key extends Expression {
        /**
         * Reads the k attribute of the context item. An element without one yields the empty
         * sequence and so matches nothing.
         */
        @Override
        public SequenceIterator iterate(XPathContext context) {
            String key = ((NodeInfo) context.getContextItem()).getAttributeValue(NamespaceUri.NULL, "k");
            return key == null ? EmptyIterator.INSTANCE : new UntypedAtomicValue(key).iterate();
        }
    }

    /**
     * keys is split on single spaces, so "a b a c" makes four elements at positions 0 to 3.
     */
    private List<Integer> find(String keys, boolean generalComparison, AtomicValue... search) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        List<Item> base = new ArrayList<>();
        for (String key : keys.split(" ")) {
            Element p = doc.createElement("p");
            p.setAttribute("k", key);
            base.add(new DOMNodeWrapper(p));
        }
        // The last argument selects = when true and eq when false; the comparer uses codepoint
        // collation.
        IndexedFilterExpression filter = new IndexedFilterExpression(
                Literal.makeLiteral(SequenceExtent.makeSequenceExtent(base)), new Key(),
                Literal.makeLiteral(SequenceExtent.makeSequenceExtent(List.of(search))),
                new GenericAtomicComparer(CodepointCollator.getInstance(), 31, null), generalComparison);
        // The filter is given a static context carrying package data for this configuration before
        // it is evaluated.
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setPackageData(new PackageData(config));
        filter.setRetainedStaticContext(rsc);
        List<Integer> found = new ArrayList<>();
        SequenceIterator iter = filter.iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            // Each match is reported as its position in base, so the result keeps base order
            // rather than search order.
            found.add(base.indexOf(item));
        }
        return found;
    }

    @Test
    void findsTheItemsWhoseKeyEqualsAStringOrANumber() throws Exception {
        assertEquals(List.of(0, 2), find("a b a c", true, new StringValue("a")));
        // The two search values match c at 3 and b at 1, and the result comes back as 1 then 3.
        assertEquals(List.of(1, 3), find("a b a c", true, new StringValue("c"), new StringValue("b")));
        // untyped keys are compared as numbers with a numeric search key, and as strings under eq
        assertEquals(List.of(1, 2), find("1 03 3.0 4", true, new Int64Value(3)));
        // With the string "03" only position 1 matches, since "3.0" is a different string.
        assertEquals(List.of(1), find("1 03 3.0 4", false, new StringValue("03")));
    }

    @Test
    void keysThatCannotBeComparedAreErrors() {
        // Converting the untyped key "x" to a number for = fails with FORG0001.
        assertEquals("FORG0001", assertThrows(XPathException.class,
                () -> find("1 x", true, new Int64Value(3))).getErrorCodeLocalPart());
        // Under eq the untyped key becomes a string, which cannot be compared with an integer,
        // giving XPTY0004.
        assertEquals("XPTY0004", assertThrows(XPathException.class,
                () -> find("1 3", false, new Int64Value(3))).getErrorCodeLocalPart());
    }
}

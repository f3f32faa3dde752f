/*
 * Runs InvisibleXmlFn as the engine registers it, with its option details set, to compile an
 * Invisible XML grammar into a parser function item. That item is then applied to input strings,
 * and the DOM document it returns is inspected. The tests cover a successful parse, a grammar
 * error, and both ways an input failure is reported.
 */
package com.welromex.functions.qt4.ixml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class InvisibleXmlFnTest {

    /**
     * The hidden nonterminal d and the hidden '-' produce no elements of their own, so "12-05"
     * yields date with day and month elements holding the digits as text.
     */
    private static final String GRAMMAR = "date = day, -'-', month. day = d, d. month = d, d. -d = ['0'-'9'].";

    private final XPathContext context =
            new Controller(new Processor(false).getUnderlyingConfiguration()).newXPathContext();

    /** The function as the engine registers it: with its option details. */
    private Sequence compile(Sequence... arguments) throws XPathException {
        InvisibleXmlFn fn = new InvisibleXmlFn();
        BuiltInFunctionSet.Entry entry = new BuiltInFunctionSet.Entry();
        entry.optionDetails = InvisibleXmlFn.getOptionDetails();
        fn.setDetails(entry);
        return fn.call(context, arguments);
    }

    private Element parse(Sequence parser, String input) throws XPathException {
        Sequence doc = ((FunctionItem) parser).call(context, new Sequence[]{new StringValue(input)});
        return ((Document) ((VirtualNode) doc).getUnderlyingNode()).getDocumentElement();
    }

    @Test
    void grammarAndInputGiveDocument() throws XPathException {
        Element date = parse(compile(new StringValue(GRAMMAR)), "12-05");
        assertEquals("date", date.getLocalName());
        assertEquals("day", date.getFirstChild().getLocalName());
        assertEquals("12", date.getFirstChild().getTextContent());
        assertEquals("month", date.getLastChild().getLocalName());
        assertEquals("05", date.getLastChild().getTextContent());
    }

    @Test
    void badGrammarRaisesFOIX0001() {
        // "date = = ." is not a valid rule, so compiling fails with FOIX0001 and the message gives
        // an approximate line and column.
        XPathException ex = assertThrows(XPathException.class, () -> compile(new StringValue("date = = .")));
        assertEquals("FOIX0001", ex.getErrorCodeLocalPart());
        assertTrue(ex.getMessage().contains("(approximately) line 1, column "), ex.getMessage());
    }

    @Test
    void failedInputGivesErrorDocumentUnlessFailOnError() throws XPathException {
        // The '/' cannot match the hidden '-', so by default the parser still returns a document
        // whose root has state "failed" in the Invisible XML namespace.
        Element failed = parse(compile(new StringValue(GRAMMAR)), "12/05");
        assertEquals("failed", failed.getAttributeNS("http://invisiblexml.org/NS", "state"));

        // A one-entry options map that sets fail-on-error to true; with it the same input raises
        // FOIX0002 instead.
        ShapedMap failOnError = new ShapedMap(new Shape(new Twine8("fail-on-error")), BooleanValue.TRUE);
        Sequence strict = compile(new StringValue(GRAMMAR), failOnError);
        XPathException ex = assertThrows(XPathException.class, () -> parse(strict, "12/05"));
        assertEquals("FOIX0002", ex.getErrorCodeLocalPart());
    }
}

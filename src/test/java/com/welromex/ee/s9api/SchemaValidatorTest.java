/*
 * Tests the schema manager and schema validator of the s9api layer. Without a licence the
 * processor offers no schema manager, so the tests build SchemaManagerImpl directly and load a
 * small schema. They then check strict and lax validation, the validity report, usage statistics,
 * constraints on the document element, and validation of several documents into one combined
 * report.
 */
package com.welromex.ee.s9api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XsdSchema;
import net.sf.saxon.tree.wrapper.VirtualNode;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class SchemaValidatorTest {

    /**
     * Two definitions: an order element with up to three integer items, and a named type pair
     * whose content is exactly two integer items.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='3'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:complexType name='pair'><xs:sequence><xs:element name='item' type='xs:integer' minOccurs='2' maxOccurs='2'/>"
            + "</xs:sequence></xs:complexType></xs:schema>";

    private final Processor processor = new Processor(true);

    /**
     * The system identifier given here is what reports quote as system-id.
     */
    private static Source doc(String xml, String systemId) {
        return new StreamSource(new StringReader(xml), systemId);
    }

    /**
     * Each call loads the schema into a new manager and checks that the manager's current schema
     * is the one just loaded before handing out a validator.
     */
    private SchemaValidator validator() throws SaxonApiException {
        SchemaManagerImpl manager = new SchemaManagerImpl(processor);
        XsdSchema schema = manager.load(doc(XSD, "file:/order.xsd"));
        assertSame(schema.getUnderlyingSchema(), manager.getXsdSchema().getUnderlyingSchema());
        return manager.newSchemaValidator();
    }

    /**
     * The destination node wraps a DOM node, which is serialized with an identity transform so the
     * tests can match on the XML text.
     */
    private static String xml(XdmDestination destination) throws Exception {
        StringWriter out = new StringWriter();
        Node node = (Node) ((VirtualNode) destination.getXdmNode().getUnderlyingNode()).getUnderlyingNode();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    @Test
    void schemaProcessingNeedsALicence() {
        // Unlicensed, the processor has no schema manager and the configuration refuses to make an
        // XSD compiler.
        assertNull(processor.getSchemaManager());
        Exception e = assertThrows(UnsupportedOperationException.class,
                                   () -> processor.getUnderlyingConfiguration().makeXsdCompiler(processor));
        assertTrue(e.getMessage().contains("Schema processing"), e.getMessage());
    }

    @Test
    void exportBeforeAnyLoadFails() {
        // Exporting components needs a loaded schema, and a fresh manager has none.
        assertThrows(SaxonApiException.class, () -> new SchemaManagerImpl(processor).exportComponents(new XdmDestination()));
    }

    @Test
    void validatesStrictlyOrLaxly() throws SaxonApiException {
        SchemaValidator v = validator();
        v.validate(doc("<order><item>1</item></order>", "file:/a.xml"));
        // The value "x" is not an xs:integer.
        assertThrows(SaxonApiException.class, () -> v.validate(doc("<order><item>x</item></order>", "file:/b.xml")));
        Source undeclared = doc("<list><item>x</item></list>", "file:/c.xml");
        // Strict validation rejects list, which the schema does not declare.
        assertThrows(SaxonApiException.class, () -> v.validate(undeclared));
        // In lax mode the undeclared list is accepted, but an order nested inside it is declared
        // and still checked, so its "x" fails.
        v.setLax(true);
        v.validate(doc("<list><item>x</item></list>", "file:/c.xml"));
        assertThrows(SaxonApiException.class, () -> v.validate(doc("<list><order><item>x</item></order></list>", "file:/d.xml")));
    }

    @Test
    void invalidityReportIsWrittenToTheDestination() throws Exception {
        SchemaValidator v = validator();
        XdmDestination report = new XdmDestination();
        // The report goes to the destination while validate still throws.
        v.setValidityReporting(report);
        assertThrows(SaxonApiException.class, () -> v.validate(doc("<order>\n<item>x</item></order>", "file:/b.xml")));
        String text = xml(report);
        assertTrue(text.contains("system-id=\"file:/b.xml\""), text);
        assertTrue(text.contains("line=\"2\""), text);
        assertTrue(text.contains("The value \"x\" is not a valid xs:integer</error>"), text);
        assertTrue(text.contains("errors=\"1\""), text);
    }

    @Test
    void statisticsCountTheComponentsUsed() throws Exception {
        SchemaValidator v = validator();
        // Collection is switched on before the document is validated.
        v.setCollectStatistics(true);
        v.validate(doc("<order><item>1</item><item>2</item></order>", "file:/a.xml"));
        XdmDestination stats = new XdmDestination();
        v.reportValidationStatistics(stats);
        String text = xml(stats);
        // Two item elements and one order are counted, each under its component name in Q{}
        // notation.
        assertTrue(text.contains("<use component=\"element Q{}item\" count=\"2\"/>"), text);
        assertTrue(text.contains("<use component=\"element Q{}order\" count=\"1\"/>"), text);
    }

    @Test
    void documentElementNameAndType() throws SaxonApiException {
        SchemaValidator v = validator();
        v.setDocumentElementName(new QName("", "order"));
        // With the name set to order, a document whose root is item fails.
        assertThrows(SaxonApiException.class, () -> v.validate(doc("<item>1</item>", "file:/a.xml")));
        // The name is cleared first so only the type constrains the root. A p with two items fits
        // pair; an order with one item does not.
        v.setDocumentElementName(null);
        v.setDocumentElementTypeName(new QName("", "pair"));
        v.validate(doc("<p><item>1</item><item>2</item></p>", "file:/p.xml"));
        assertThrows(SaxonApiException.class, () -> v.validate(doc("<order><item>1</item></order>", "file:/q.xml")));
        // An unknown type name is refused when it is set, not later during validation.
        assertThrows(SaxonApiException.class, () -> v.setDocumentElementTypeName(new QName("", "nope")));
    }

    @Test
    void validateMultipleCombinesTheReports() throws Exception {
        SchemaValidator v = validator();
        XdmDestination report = new XdmDestination();
        v.setValidityReporting(report);
        List<Source> sources = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Only doc3 holds "x"; each other document holds its index as the item value.
            sources.add(doc("<order><item>" + (i == 3 ? "x" : i) + "</item></order>", "file:/doc" + i + ".xml"));
        }
        // Unlike validate, this call returns normally although doc3 is invalid; the failure
        // appears only in the report.
        v.validateMultiple(sources);
        String text = xml(report);
        // Splitting on a tag gives one more piece than its occurrences. So there must be six
        // validation-report elements, one per source, and one error in all.
        assertEquals(6, text.split("<validation-report ").length - 1, text);
        assertEquals(1, text.split("<error ").length - 1, text);
        // (?s) lets .* span line breaks, and the single error must be the first element inside
        // doc3's report.
        assertTrue(text.matches("(?s).*system-id=\"file:/doc3.xml\"><error [^>]*>The value \"x\".*"), text);
    }
}

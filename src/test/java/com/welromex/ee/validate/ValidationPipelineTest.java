/*
 * Compiles the XSD string with the enterprise schema compiler, builds a strict validating pipeline
 * through EnterpriseConfiguration.addValidatorToPipeline, and parses instance text into it. A
 * proxy receiver behind the validator records each element and attribute with its type annotation
 * in delivered. An invalidity handler adds every failure to failures and sets ended when reporting
 * closes. The tests then check the annotations for valid input and, for invalid input, that the
 * parse throws and that the collected messages and line numbers match.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.junit.jupiter.api.Test;

/**
 * Validation through the pipeline that EnterpriseConfiguration.addValidatorToPipeline builds, against a
 * schema compiled by the schema compiler (the licence check lies on the s9api start, see SchemaValidatorTest).
 */
class ValidationPipelineTest {

    /**
     * order requires the id attribute and one or two integer items, then an optional code of at
     * most three characters, a nillable note and an addr that xsi:type may replace with its
     * extension ukAddr. box uses an all group with a skipped urn:x wildcard, list needs at least
     * 20 li, and row allows at most 17 i.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='2'/>"
            + "<xs:element name='code' minOccurs='0'><xs:simpleType><xs:restriction base='xs:string'>"
            + "<xs:maxLength value='3'/></xs:restriction></xs:simpleType></xs:element>"
            + "<xs:element name='note' type='xs:string' minOccurs='0' nillable='true'/>"
            + "<xs:element name='addr' type='addr' minOccurs='0'/>"
            + "</xs:sequence><xs:attribute name='id' type='xs:ID' use='required'/></xs:complexType></xs:element>"
            + "<xs:complexType name='addr'><xs:sequence><xs:element name='city' type='xs:string'/></xs:sequence></xs:complexType>"
            + "<xs:complexType name='ukAddr'><xs:complexContent><xs:extension base='addr'><xs:sequence>"
            + "<xs:element name='postcode' type='xs:string'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
            + "<xs:element name='box'><xs:complexType><xs:all><xs:element name='w' type='xs:integer'/>"
            + "<xs:element name='h' type='xs:integer' minOccurs='0' maxOccurs='2'/>"
            + "<xs:any namespace='urn:x' processContents='skip' minOccurs='0'/></xs:all></xs:complexType></xs:element>"
            + "<xs:element name='list'><xs:complexType><xs:sequence><xs:element name='li' minOccurs='20' maxOccurs='unbounded'/>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='row'><xs:complexType><xs:sequence><xs:element name='i' maxOccurs='17'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>";
    /**
     * Spliced into a root start tag so instances can use xsi:nil and xsi:type, including
     * xs-prefixed names in xsi:type values.
     */
    static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * These recording fields belong to the test instance, so each test starts with them empty;
     * loops over cases must clear failures themselves.
     */
    private final List<String> delivered = new ArrayList<>();
    private final List<Invalidity> failures = new ArrayList<>();
    private boolean ended;

    /**
     * Each call compiles the schema anew and builds a fresh pipeline, so successive calls share
     * only the recording fields.
     */
    private void validate(String doc) throws XPathException {
        PreparedSchema schema = config.newSchemaCompiler().loadSources(List.of(new StreamSource(new StringReader(XSD), "file:/order.xsd")));
        Receiver recorder = new ProxyReceiver(new Sink(config.makePipelineConfiguration())) {
            @Override
            public void startElement(NodeName name, SchemaType type, AttributeMap atts, NamespaceMap ns, Location loc, int props)
                    throws XPathException {
                // Anonymous types are recorded as "anon" and named ones by their local name, for
                // example item:integer; each attribute follows its element as @name:type.
                delivered.add(name.getLocalPart() + ":" + (type.isAnonymousType() ? "anon" : type.getName()));
                for (AttributeInfo att : atts) {
                    delivered.add("@" + att.getNodeName().getLocalPart() + ":" + att.getType().getName());
                }
                super.startElement(name, type, atts, ns, loc, props);
            }
        };
        InvalidityHandler collector = new InvalidityHandler() {
            public void startReporting(String systemId) {}
            public void reportInvalidity(Invalidity failure) { failures.add(failure); }
            // Setting ended shows that the validator closes reporting even when the document is
            // invalid; returning null supplies no report value.
            public Sequence endReporting() { ended = true; return null; }
        };
        ParseOptions options = new ParseOptions().withSchema(schema).withSchemaValidationMode(Validation.STRICT)
                .withInvalidityHandler(collector);
        // The validator sits in front of recorder, so the types recorded are those the validator
        // assigned.
        Receiver validator = config.addValidatorToPipeline(options, "file:/order.xml", recorder);
        // Sender parses the text and pushes its events into the validator; an invalid document
        // makes this call throw after its failures have been handed to collector.
        Sender.send(new StreamSource(new StringReader(doc), "file:/order.xml"), validator, null);
    }

    @Test
    void validDocumentIsDeliveredWithTypeAnnotations() throws XPathException {
        validate("<order id='a'" + XSI + "><item>1</item><item>2</item><code>abc</code><note xsi:nil='true'/>"
                         + "<addr xsi:type='ukAddr'><city>c</city><postcode>p</postcode></addr></order>");
        assertTrue(failures.isEmpty());
        // xsi:nil and xsi:type appear as attributes typed boolean and QName, the nilled note keeps
        // its declared string type, and addr carries ukAddr taken from its xsi:type.
        assertEquals(List.of("order:anon", "@id:ID", "item:integer", "item:integer", "code:anon", "note:string",
                             "@nil:boolean", "addr:ukAddr", "@type:QName", "city:string", "postcode:string"), delivered);
    }

    @Test
    void invalidDocumentsAreRejectedWithMessageAndLocation() {
        // Each row pairs an order body with a fragment of the expected message, covering bad
        // values, wrong order, excess or unknown children, missing content, misuse of nil, and bad
        // or unknown xsi:type values.
        String[][] cases = {
                {"<item>x</item>", "is not a valid xs:integer"},
                {"<item>1</item><code>abcd</code>", "maxLength"},
                {"<code>a</code>", "must be preceded by <Q{}item>"},
                {"<item>1</item><note/><code>a</code>", "does not allow element <code>"},
                {"<item>1</item><item>2</item><item>3</item>", "this many times"},
                {"<bogus/>", "does not allow element <bogus>"},
                {"<item>1</item><addr/>", "Expected <Q{}city>"},
                {"<item xsi:nil='true'/>", "not nillable"},
                {"<item>1</item><note xsi:nil='true'>n</note>", "is nilled"},
                {"<item>1</item><addr xsi:type='xs:string'><city>c</city></addr>", "not validly derived"},
                {"<item>1</item><addr xsi:type='nope'><city>c</city></addr>", "Unknown type"},
        };
        for (String[] c : cases) {
            failures.clear();
            assertThrows(XPathException.class, () -> validate("<order id='a'" + XSI + ">\n" + c[0] + "</order>"), c[0]);
            assertEquals(1, failures.size(), c[0]);
            assertTrue(failures.get(0).getMessage().contains(c[1]), failures.get(0).getMessage());
            assertEquals(2, failures.get(0).getLineNumber(), c[0]);
        }
        failures.clear();
        assertThrows(XPathException.class, () -> validate("<order foo='1'>\n<item>1</item></order>"));
        assertEquals(2, failures.size());
        assertTrue(failures.get(0).getMessage().contains("Attribute @foo is not allowed"), failures.get(0).getMessage());
        assertTrue(failures.get(1).getMessage().contains("Required attribute @Q{}id is missing"), failures.get(1).getMessage());
        assertEquals(1, failures.get(0).getLineNumber());
        assertTrue(ended);
        // a long run is counted, not unrolled; the message still names the element that may repeat
        failures.clear();
        // One li against minOccurs 20: the message still names li as the expected element.
        assertThrows(XPathException.class, () -> validate("<list><li/></list>"));
        assertTrue(failures.get(0).getMessage().contains("incomplete. Expected <Q{}li>"), failures.get(0).getMessage());
        failures.clear();
        // Eighteen i children against maxOccurs 17 give this exact message, naming both numbers.
        assertThrows(XPathException.class, () -> validate("<row>" + "<i/>".repeat(18) + "</row>"));
        assertEquals("In content of element <row>: Too many occurrences of repeating element: found 18 occurrences but maxOccurs is 17",
                     failures.get(0).getMessage());
    }

    @Test
    void lateLocationHintForAnEncounteredNamespaceIsIgnored() throws XPathException {
        // An urn:x element is met before w carries an xsi:schemaLocation hint for urn:x;
        // validation still succeeds, so the late hint is not acted on.
        validate("<box" + XSI + "><x:e xmlns:x='urn:x'/><w xsi:schemaLocation='urn:x x.xsd'>1</w></box>");
        assertTrue(failures.isEmpty());
    }

    @Test
    void allGroupTakesChildrenInAnyOrderAndChecksTheirOccurrences() throws XPathException {
        validate("<box><h>1</h><x:e xmlns:x='urn:x'/><w>2</w><h>3</h></box>");
        assertTrue(failures.isEmpty());
        // The urn:x element is annotated anyType because its wildcard skips content processing.
        assertEquals(List.of("box:anon", "h:integer", "e:anyType", "w:integer", "h:integer"), delivered);
        String[][] cases = {
                {"<h>1</h></box>", "In content of element <box>: The content is incomplete. Element <Q{}w> is required."},
                {"<w>1</w><w>2</w></box>", "does not allow element <w> to appear more than once"},
                {"<w>1</w><h>2</h><h>3</h><h>4</h></box>", "does not allow element <h> to appear more than 2 times"},
                {"<w>1</w><bogus/></box>", "does not allow element <bogus> to appear. "},
        };
        for (String[] c : cases) {
            failures.clear();
            assertThrows(XPathException.class, () -> validate("<box>\n" + c[0]), c[0]);
            assertEquals(1, failures.size(), c[0]);
            assertTrue(failures.get(0).getMessage().contains(c[1]), failures.get(0).getMessage());
            assertEquals(c[0].startsWith("<h>") ? 1 : 2, failures.get(0).getLineNumber(), c[0]);
        }
    }
}

/*
 * Tests schema validation through this package's JAXP classes under a configuration with no
 * licence. First the schema factory must refuse to compile. Then, calling the schema compiler and
 * ValidatorImpl directly, the tests check that schema errors and instance errors reach SAX
 * handlers and exceptions with their line numbers and system identifiers.
 */
package com.welromex.ee.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.SchemaException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class JaxpValidationTest {

    /**
     * An order element holding at most two item elements, each an xs:integer.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    void schemaFactoryRefusesWithoutLicence() {
        // Both compiling from a source and compiling with no sources at all must fail the licence
        // check with a message about schema processing.
        LicenseException e = assertThrows(LicenseException.class, () -> new SchemaFactoryImpl(config)
                .newSchema(new Source[]{new StreamSource(new StringReader(XSD), "file:/order.xsd")}));
        assertTrue(e.getMessage().contains("schema processing"), e.getMessage());
        e = assertThrows(LicenseException.class, () -> new SchemaFactoryImpl(config).newSchema());
        assertTrue(e.getMessage().contains("schema processing"), e.getMessage());
    }

    @Test
    void schemaErrorsReachTheHandlerWithTheirLocation() {
        // behind the licence check: the schema compiler reporting as SchemaFactoryImpl.newSchema sets it up
        List<SAXParseException> errors = new ArrayList<>();
        SchemaCompiler compiler = config.newSchemaCompiler();
        // The wrapper hands each schema error to the handler as a SAXParseException. Only error()
        // is overridden, so the list collects errors and nothing else.
        compiler.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                errors.add(e);
            }
        }));
        String broken = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n<xs:element name='order'>\n"
                + "<xs:complexType><xs:sequence>\n<xs:element name='item' type='xs:nosuch'/>\n"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
        // Reporting to the handler does not stop loadSources from throwing once errors were found.
        assertThrows(SchemaException.class, () -> compiler.loadSources(List.of(new StreamSource(new StringReader(broken), "file:/broken.xsd"))));
        assertEquals(4, errors.get(0).getLineNumber());
        assertEquals("file:/broken.xsd", errors.get(0).getSystemId());
    }

    @Test
    void validatorAcceptsValidAndThrowsOnInvalid() throws Exception {
        // behind the licence check: the schema as the factory compiles it, validated by ValidatorImpl
        PreparedSchema schema = config.newSchemaCompiler()
                .loadSources(List.of(new StreamSource(new StringReader(XSD), "file:/order.xsd")));
        // The validator takes its pipeline configuration from the same configuration that compiled
        // the schema.
        Validator validator = new ValidatorImpl(config.makePipelineConfiguration(), schema);
        StringWriter written = new StringWriter();
        validator.validate(new StreamSource(new StringReader("<order><item>1</item></order>"), "file:/a.xml"), new StreamResult(written));
        // Only the end is checked, since the serialized copy may begin with an XML declaration.
        assertTrue(written.toString().endsWith("<order><item>1</item></order>"), written.toString());
        SAXParseException e = assertThrows(SAXParseException.class, () -> validator.validate(
                new StreamSource(new StringReader("<order>\n<item>1</item><item>2</item><item>3</item></order>"), "file:/b.xml")));
        assertTrue(e.getMessage().contains("this many times"), e.getMessage());
        assertEquals(2, e.getLineNumber());
    }
}

package com.welromex.ee.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import net.sf.saxon.trans.LicenseException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class JaxpValidationTest {

    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    void schemaFactoryRefusesWithoutLicence() {
        LicenseException e = assertThrows(LicenseException.class, () -> new SchemaFactoryImpl(config)
                .newSchema(new Source[]{new StreamSource(new StringReader(XSD), "file:/order.xsd")}));
        assertTrue(e.getMessage().contains("schema processing"), e.getMessage());
    }

    @Test
    void validatorAcceptsValidAndThrowsOnInvalid() throws Exception {
        // behind the licence check: the schema as the factory compiles it, validated by ValidatorImpl
        PreparedSchema schema = config.newSchemaCompiler()
                .loadSources(List.of(new StreamSource(new StringReader(XSD), "file:/order.xsd")));
        Validator validator = new ValidatorImpl(config.makePipelineConfiguration(), schema);
        validator.validate(new StreamSource(new StringReader("<order><item>1</item></order>"), "file:/a.xml"));
        SAXParseException e = assertThrows(SAXParseException.class, () -> validator.validate(
                new StreamSource(new StringReader("<order>\n<item>1</item><item>2</item><item>3</item></order>"), "file:/b.xml")));
        assertTrue(e.getMessage().contains("this many times"), e.getMessage());
        assertEquals(2, e.getLineNumber());
    }
}

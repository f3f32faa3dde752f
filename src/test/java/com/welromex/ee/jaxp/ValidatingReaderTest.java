/*
 * Tests ValidatingReader, an XMLReader that validates while it parses. Naming the schema through a
 * property fails the licence check, but a document that names its own schema is still validated.
 * Its elements go to the content handler and its errors to the error handler, and a feature can
 * make a DOCTYPE declaration fatal.
 */
package com.welromex.ee.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.LicenseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ValidatingReaderTest {

    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    void validatingReaderValidatesAsItParses(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("order.xsd"), XSD);
        // Setting the no-namespace schema location property is where the licence check fires.
        Exception refused = assertThrows(LicenseException.class, () -> new ValidatingReader(config).setProperty(
                "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", dir.resolve("order.xsd").toUri().toString()));
        assertTrue(refused.getMessage().contains("schema processing"), refused.getMessage());

        // behind the licence check: the document names its schema itself
        ValidatingReader reader = new ValidatingReader(config);
        List<String> seen = new ArrayList<>();
        // The handler records local names in document order.
        reader.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement(String uri, String local, String qName, Attributes atts) {
                seen.add(local);
            }
        });
        String head = "<order xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='order.xsd'>";
        InputSource valid = new InputSource(new StringReader(head + "<item>1</item></order>"));
        // The system identifier places the document in the temporary directory, so the relative
        // order.xsd named by xsi:noNamespaceSchemaLocation resolves to the file written there.
        valid.setSystemId(dir.resolve("a.xml").toUri().toString());
        reader.parse(valid);
        assertEquals(List.of("order", "item"), seen);
        List<Integer> errorLines = new ArrayList<>();
        // The error handler is set after the first parse, so only the invalid document's errors
        // are recorded.
        reader.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                errorLines.add(e.getLineNumber());
            }
        });
        InputSource invalid = new InputSource(new StringReader(head + "\n<item>x</item></order>"));
        invalid.setSystemId(dir.resolve("b.xml").toUri().toString());
        // The error handler receives the error and returns, yet parse still ends in a SAXException
        // whose message mentions a validation error.
        SAXException e = assertThrows(SAXException.class, () -> reader.parse(invalid));
        assertTrue(e.getMessage().contains("validation error"), e.getMessage());
        assertEquals(List.of(2), errorLines);
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        InputSource doctype = new InputSource(new StringReader("<!DOCTYPE order>" + head + "<item>1</item></order>"));
        // The same system identifier keeps the schema resolvable, so the DOCTYPE is the only
        // difference from the valid document.
        doctype.setSystemId(valid.getSystemId());
        assertThrows(SAXParseException.class, () -> reader.parse(doctype));
    }
}

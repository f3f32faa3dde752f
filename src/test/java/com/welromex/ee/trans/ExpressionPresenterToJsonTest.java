package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.trans.XPathException;

class ExpressionPresenterToJsonTest {

    private static void start(ExpressionPresenterToJson out, String name, String... attributes) throws XPathException {
        AttributeMap atts = EmptyAttributeMap.INSTANCE;
        for (int i = 0; i < attributes.length; i += 2) {
            atts = atts.put(new AttributeInfo(new NoNamespaceName(attributes[i]), null, attributes[i + 1], null, 0));
        }
        out.startElement(new NoNamespaceName(name), null, atts, NamespaceMap.emptyMap(), null, 0);
    }

    @Test
    void expressionTreeBecomesNestedMapsWithChildArrays() throws XPathException {
        PipelineConfiguration pipe = new Configuration().makePipelineConfiguration();
        StringWriter writer = new StringWriter();
        ExpressionPresenterToJson out = new ExpressionPresenterToJson(new JSONEmitter(pipe, writer, new Properties()), pipe);
        start(out, "let", "var", "x", "line", "3");
        start(out, "int", "val", "1");
        out.endElement();
        start(out, "fn", "name", "concat");
        start(out, "str", "val", "a\"b");
        out.endElement();
        out.endElement();
        out.endElement();
        out.endDocument();
        out.close();
        assertEquals("{\"N\":\"let\",\"var\":\"x\",\"line\":\"3\",\"C\":["
                + "{\"N\":\"int\",\"val\":\"1\"},"
                + "{\"N\":\"fn\",\"name\":\"concat\",\"C\":[{\"N\":\"str\",\"val\":\"a\\\"b\"}]}]}", writer.toString());
    }
}

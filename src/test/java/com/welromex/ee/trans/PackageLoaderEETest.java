/*
 * Checks that a package loader from a licensed configuration loads update expressions, insert and
 * rename, from an exported package and exports them back as JSON. It then checks that loading a
 * stream element is refused for want of a streaming licence. exported parses the XML text into a
 * DOM and wraps its document element as a Saxon node.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.packages.PackageLoaderHE;

class PackageLoaderEETest {

    private final Configuration config = new Processor(true).getUnderlyingConfiguration();

    private static NodeInfo exported(String xml) throws Exception {
        return new DOMNodeWrapper(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    @Test
    void loadedUpdateExpressionsExportAsJson() throws Exception {
        // string literals are loaded by the engine's own loader
        PackageLoaderHE.eMap.put("str", (loader, element) -> new StringLiteral(element.getAttributeValue(NamespaceUri.NULL, "val")));
        PackageLoaderHE loader = config.makePackageLoader();
        NodeInfo pack = exported("<package><insert position='into' constructionMode='3' flags='i'>"
                + "<str val='a'/><rename><str val='b'/><str val='c'/></rename></insert></package>");

        // the presenter as newExpressionExporter sets it up for a JS target, once the licence allows export
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        StringWriter json = new StringWriter();
        ExpressionPresenter presenter = new ExpressionPresenter();
        // The presenter writes through ExpressionPresenterToJson into a JSONEmitter that fills the
        // json writer.
        presenter.init(config, new ExpressionPresenterToJson(new JSONEmitter(pipe, json, new Properties()), pipe), true);
        // Loads the insert element with its str and rename children and exports it; in the JSON, N
        // names each expression and C lists its children, and rename gets an empty flags value
        // because none was given.
        loader.getFirstChildExpression(pack).export(presenter);
        presenter.close();
        assertEquals("{\"N\":\"insert\",\"position\":\"into\",\"constructionMode\":\"3\",\"flags\":\"i\",\"C\":["
                + "{\"N\":\"StringLiteral\"},{\"N\":\"rename\",\"flags\":\"\",\"C\":[{\"N\":\"StringLiteral\"},{\"N\":\"StringLiteral\"}]}]}",
                json.toString());

        // Loading a stream element fails with a message naming the streaming licence.
        assertEquals("Loading this package requires a licence for streaming", assertThrows(XPathException.class,
                () -> loader.getFirstChildExpression(exported("<package><stream/></package>"))).getMessage());
    }
}

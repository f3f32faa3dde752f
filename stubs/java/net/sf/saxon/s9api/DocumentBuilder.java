// Stand-in for the engine class DocumentBuilder: only what this project calls.
package net.sf.saxon.s9api;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.helpers.XMLFilterImpl;

public class DocumentBuilder {

    private final Configuration config;

    DocumentBuilder(Configuration config) {
        this.config = config;
    }

    /**
     * This builds with default parse options.
     */
    public XdmNode build(Source source) throws SaxonApiException {
        try {
            return new XdmNode(config.buildDocumentTree(source, new ParseOptions()).getRootNode());
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * This stub builds a DOM through the JAXP identity transformer and wraps it in a
     * DOMNodeWrapper, whereas Saxon builds its own tree.
     */
    public BuildingContentHandler newBuildingContentHandler() throws SaxonApiException {
        DOMResult result = new DOMResult();
        TransformerHandler handler;
        try {
            handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        } catch (TransformerConfigurationException e) {
            throw new SaxonApiException(e);
        }
        handler.setResult(result);
        class Building extends XMLFilterImpl implements BuildingContentHandler {
            @Override
            public XdmNode getDocumentNode() {
                return new XdmNode(new DOMNodeWrapper(result.getNode()));
            }
        }
        Building building = new Building();
        building.setContentHandler(handler);
        return building;
    }
}

package com.welromex.functions.qt4.ixml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.nineml.coffeefilter.InvisibleXmlDocument;
import org.nineml.coffeegrinder.parser.ForestNode;
import org.nineml.coffeegrinder.parser.ParseForest;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The parse forest of an Invisible XML parse as an XML document, in the library's own XML form of
 * the forest: one element per forest node, with an id attribute, whose children are its
 * alternatives (families) in order. The choose-alternative callback is given these elements.
 */
public class XmlForest {

    private static final QName ID = new QName("", "id");

    private final Map<String, XdmNode> nodes = new HashMap<>();

    /**
     * Build the XML form of the forest of a successful parse
     * @param processor the processor that builds the document
     * @param document the result of the parse
     * @throws SaxonApiException if the document cannot be built
     * @throws SAXException if the forest's XML cannot be read
     */
    public XmlForest(Processor processor, InvisibleXmlDocument document) throws SaxonApiException, SAXException {
        ParseForest forest = document.getResult().getForest();
        BuildingContentHandler handler = processor.newDocumentBuilder().newBuildingContentHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(forest.serialize())));
        } catch (ParserConfigurationException | IOException ex) {
            throw new SAXException(ex);
        }
        for (XdmNode root : handler.getDocumentNode().children()) {
            for (XdmNode node : root.children()) {
                String id = node.getAttributeValue(ID);
                if (id != null) {
                    nodes.put(id, node);
                }
            }
        }
    }

    /**
     * Get the element that represents a node of the forest
     * @param node the forest node
     * @return the element, whose children are the node's alternatives in order
     */
    public XdmNode getElement(ForestNode node) {
        return nodes.get("id" + node.id);
    }
}

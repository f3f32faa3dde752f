// Stand-in for the engine class ParseOptions: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.om.SpaceStrippingRule;

import org.xml.sax.XMLReader;

public class ParseOptions {

    private XMLReader xmlReader;
    private int dtdValidationMode;
    private int schemaValidationMode;
    private SpaceStrippingRule spaceStrippingRule;

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    public void setXMLReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

    public void setDTDValidationMode(int mode) {
        dtdValidationMode = mode;
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidationMode = mode;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }
}

// Stand-in for the engine class TeeOutputter: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class TeeOutputter extends SequenceReceiver {
    private final Receiver first;
    private final Receiver second;

    public TeeOutputter(Receiver first, Receiver second) {
        super(first.getPipelineConfiguration());
        this.first = first;
        this.second = second;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        first.setPipelineConfiguration(pipe);
        second.setPipelineConfiguration(pipe);
    }

    @Override
    public void open() throws XPathException {
        first.open();
        second.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        first.startDocument(properties);
        second.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        first.endDocument();
        second.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        first.setUnparsedEntity(name, systemID, publicID);
        second.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        first.startElement(elemName, type, attributes, namespaces, location, properties);
        second.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        first.endElement();
        second.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        first.characters(chars, location, properties);
        second.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties)
            throws XPathException {
        first.processingInstruction(name, data, location, properties);
        second.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        first.comment(content, location, properties);
        second.comment(content, location, properties);
    }

    @Override
    public void close() throws XPathException {
        first.close();
        second.close();
    }
}

// Stand-in for the engine class ProxyReceiver: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * setSystemId is inherited and only stored here; the engine's ProxyReceiver passes a new system ID
 * on to the next receiver, so receivers further down never see it in this stub.
 */
public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver(Receiver nextReceiver) {
        super(nextReceiver.getPipelineConfiguration());
        this.nextReceiver = nextReceiver;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    @Override
    public void close() throws XPathException {
        nextReceiver.close();
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        nextReceiver.characters(chars, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        nextReceiver.comment(content, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        nextReceiver.append(item, location, properties);
    }

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        if (nextReceiver.getPipelineConfiguration() != pipe) {
            nextReceiver.setPipelineConfiguration(pipe);
        }
    }
}

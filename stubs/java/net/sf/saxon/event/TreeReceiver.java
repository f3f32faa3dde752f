// Stand-in for the engine class TreeReceiver: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class TreeReceiver extends SequenceReceiver {

    private final Receiver nextReceiver;

    public TreeReceiver(Receiver nextReceiver) {
        super(nextReceiver.getPipelineConfiguration());
        this.nextReceiver = nextReceiver;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
        nextReceiver.setPipelineConfiguration(pipe);
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    /**
     * Every item is cast to NodeInfo here, so an atomic value fails with a ClassCastException in
     * this stub, whereas the engine's TreeReceiver writes atomic values out as text.
     */
    public void append(Item item, Location location, int copyNamespaces) throws XPathException {
        ((NodeInfo) item).copy(nextReceiver, copyNamespaces, location);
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
}

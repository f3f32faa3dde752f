/*
 * Passes streamed parse events on to a WatchManager so that content always sits inside a document
 * node. Each element start, text, comment and processing-instruction event first calls
 * detectContent, which opens a document if none is open; close ends that document if it is still
 * open.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Passes the events of a streamed input to a WatchManager, making sure that they form a document:
 * if content arrives outside a document, a document node is started before it and ended when the
 * input is closed.
 */
public class ContentDetector extends ProxyReceiver {

    /**
     * True between a start and an end of document, whether the input supplied the document or
     * detectContent started it.
     */
    private boolean inDocument;
    /**
     * Set once detectContent has started a document, so close knows it owes a matching end of
     * document.
     */
    private boolean documentSupplied;

    /**
     * Create a ContentDetector
     *
     * @param watchManager the WatchManager that receives the events
     */
    public ContentDetector(WatchManager watchManager) {
        super(watchManager);
    }

    /**
     * For example, text arriving first yields startDocument(NONE) and then the text; later content
     * then reuses that same document.
     */
    private void detectContent() throws XPathException {
        if (!inDocument) {
            nextReceiver.startDocument(ReceiverOption.NONE);
            inDocument = true;
            documentSupplied = true;
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        nextReceiver.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        inDocument = false;
        nextReceiver.endDocument();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        detectContent();
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        detectContent();
        nextReceiver.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        detectContent();
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        detectContent();
        nextReceiver.comment(content, location, properties);
    }

    @Override
    public void close() throws XPathException {
        // Input that started and ended its own document gets no extra end. Calling this class's
        // endDocument also clears inDocument.
        if (documentSupplied && inDocument) {
            endDocument();
        }
        // Closed only after the end of the document, so the receiver sees the document finish
        // before it closes.
        nextReceiver.close();
    }
}

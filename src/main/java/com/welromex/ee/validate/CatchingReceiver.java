package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.SchemaType;

/**
 * A CatchingReceiver passes events on, but an error thrown by the rest of the pipeline (typically a
 * validation error) is reported to an ErrorReporter instead of being thrown. After the first error
 * the remaining events are discarded, since the pipeline is then in an unknown state.
 */

public class CatchingReceiver extends ProxyReceiver {

    private final ErrorReporter reporter;
    private boolean failed = false;

    private interface Event {
        void send() throws XPathException;
    }

    /**
     * Create a CatchingReceiver
     *
     * @param next     the next receiver in the pipeline
     * @param reporter the reporter to which errors are passed
     */

    public CatchingReceiver(Receiver next, ErrorReporter reporter) {
        super(next);
        this.reporter = reporter;
    }

    private void catching(Event event) {
        if (!failed) {
            try {
                event.send();
            } catch (XPathException e) {
                failed = true;
                reporter.report(new XmlProcessingException(e));
            }
        }
    }

    @Override
    public void open() {
        catching(super::open);
    }

    @Override
    public void startDocument(int properties) {
        catching(() -> super.startDocument(properties));
    }

    @Override
    public void endDocument() {
        catching(super::endDocument);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
        catching(() -> super.startElement(elemName, type, attributes, namespaces, location, properties));
    }

    @Override
    public void endElement() {
        catching(super::endElement);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) {
        catching(() -> super.characters(chars, locationId, properties));
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location locationId, int properties) {
        catching(() -> super.processingInstruction(name, data, locationId, properties));
    }

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties) {
        catching(() -> super.comment(chars, locationId, properties));
    }

    @Override
    public void close() {
        catching(super::close);
    }
}

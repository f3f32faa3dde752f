// Stand-in for the engine class Receiver: only what this project calls.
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
 * open, startDocument, characters and comment are abstract in the engine's Receiver; here they
 * default to doing nothing, so an implementation that omits one silently drops those events.
 */
public interface Receiver {

    PipelineConfiguration getPipelineConfiguration();

    void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                      Location location, int properties) throws XPathException;

    void endElement() throws XPathException;

    void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException;

    void endDocument() throws XPathException;

    void close() throws XPathException;

    default void open() throws XPathException {
    }

    default void setPipelineConfiguration(PipelineConfiguration pipe) {
    }

    default void setSystemId(String systemId) {
    }

    default void startDocument(int properties) throws XPathException {
    }

    default String getSystemId() {
        return null;
    }

    default void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    default void characters(UnicodeString chars, Location location, int properties) throws XPathException {
    }

    default void comment(UnicodeString content, Location location, int properties) throws XPathException {
    }

    default void append(Item item, Location location, int properties) throws XPathException {
        throw new XPathException("append() is not supported by " + getClass().getSimpleName());
    }

    default boolean usesTypeAnnotations() {
        return false;
    }
}

// Stand-in for the engine class Receiver: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public interface Receiver {

    PipelineConfiguration getPipelineConfiguration();

    void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                      Location location, int properties) throws XPathException;

    void endElement() throws XPathException;

    void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException;

    void endDocument() throws XPathException;

    void close() throws XPathException;
}

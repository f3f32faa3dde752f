// Stand-in for the engine class Sink: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaType;

public class Sink extends SequenceReceiver {

    public Sink(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
    }

    @Override
    public void endElement() {
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void close() {
    }
}

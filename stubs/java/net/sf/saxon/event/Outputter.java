// Stand-in for the engine class Outputter: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class Outputter implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
    }

    public abstract void append(Item item, Location location, int properties) throws XPathException;

    public void append(Item item) throws XPathException {
        append(item, Loc.NONE, 0);
    }

    public abstract void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException;

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        startElement(elemName, type, location, properties);
        for (NamespaceBinding ns : namespaces) {
            namespace(ns.getPrefix(), ns.getNamespaceUri(), properties);
        }
        for (AttributeInfo att : attributes) {
            attribute(att.getNodeName(), att.getType(), att.getValue(), att.getLocation(), att.getProperties());
        }
        startContent();
    }

    public abstract void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException;

    public void namespaces(NamespaceMap bindings, int properties) throws XPathException {
        for (NamespaceBinding ns : bindings) {
            namespace(ns.getPrefix(), ns.getNamespaceUri(), properties);
        }
    }

    public abstract void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException;

    public void startContent() throws XPathException {
    }
}

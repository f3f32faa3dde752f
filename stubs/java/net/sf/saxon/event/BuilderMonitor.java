// Stand-in for the engine class BuilderMonitor: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class BuilderMonitor extends ProxyReceiver {

    private final TinyBuilder builder;
    private int markedKind = -1;
    private NodeInfo markedNode;

    public BuilderMonitor(TinyBuilder builder) {
        super(builder);
        this.builder = builder;
    }

    public void markNextNode(int nodeKind) {
        markedKind = nodeKind;
    }

    public NodeInfo getMarkedNode() {
        return markedNode;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        super.startDocument(properties);
        if (markedKind == Type.DOCUMENT) {
            markedKind = -1;
            markedNode = builder.getCurrentNode();
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        if (markedKind == Type.ELEMENT) {
            markedKind = -1;
            markedNode = builder.getCurrentNode();
        }
    }
}

// Stand-in for the engine class Valve: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class Valve extends ProxyReceiver {

    private final NamespaceUri divertNamespace;
    private final Receiver alternative;
    private boolean started = false;
    private boolean opened = false;
    private Integer documentProperties = null;
    private boolean diverted = false;

    public Valve(NamespaceUri divertNamespace, Receiver main, Receiver alternative) {
        super(main);
        this.divertNamespace = divertNamespace;
        this.alternative = alternative;
    }

    @Override
    public void open() {
        opened = true;
    }

    @Override
    public void startDocument(int properties) {
        documentProperties = properties;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (!started) {
            started = true;
            if (elemName.getNamespaceUri().equals(divertNamespace)) {
                diverted = true;
                nextReceiver = alternative;
            }
            if (opened) {
                nextReceiver.open();
            }
            if (documentProperties != null) {
                nextReceiver.startDocument(documentProperties);
            }
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    public boolean wasDiverted() {
        return diverted;
    }
}

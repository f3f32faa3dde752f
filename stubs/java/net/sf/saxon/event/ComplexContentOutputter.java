// Stand-in for the engine class ComplexContentOutputter: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ComplexContentOutputter extends Outputter {

    private final Receiver next;
    private NodeName pendingName;
    private SchemaType pendingType;
    private Location pendingLocation;
    private int pendingProperties;
    private AttributeMap pendingAttributes;
    private NamespaceMap pendingNamespaces;

    public ComplexContentOutputter(Receiver next) {
        this.next = next;
        setPipelineConfiguration(next.getPipelineConfiguration());
    }

    public Receiver getReceiver() {
        return next;
    }

    /**
     * This stub passes the pending name, attributes and namespaces on as they are and adds no
     * namespace declarations, unlike Saxon, whose ComplexContentOutputter performs namespace fixup
     * so that every prefix used in an element or attribute name is declared.
     */
    private void flush() throws XPathException {
        if (pendingName != null) {
            NodeName name = pendingName;
            pendingName = null;
            next.startElement(name, pendingType, pendingAttributes, pendingNamespaces, pendingLocation, pendingProperties);
        }
    }

    @Override
    public void open() throws XPathException {
        next.open();
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        flush();
        next.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        flush();
        next.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        next.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        flush();
        pendingName = elemName;
        pendingType = typeCode;
        pendingLocation = location;
        pendingProperties = properties;
        pendingAttributes = EmptyAttributeMap.INSTANCE;
        pendingNamespaces = NamespaceMap.emptyMap();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        flush();
        next.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) {
        pendingNamespaces = pendingNamespaces.put(prefix, namespaceUri);
    }

    /**
     * In this stub an attribute that arrives after the start tag has been flushed, for example
     * after child content, is stored in pendingAttributes and then dropped by the next start tag
     * without any error; Saxon instead raises a dynamic error (XTDE0410) for an attribute written
     * after child content.
     */
    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) {
        pendingAttributes = pendingAttributes.put(new AttributeInfo(attName, typeCode, value, location, properties));
    }

    @Override
    public void startContent() throws XPathException {
        flush();
    }

    @Override
    public void endElement() throws XPathException {
        flush();
        next.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        flush();
        next.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        flush();
        next.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        flush();
        next.comment(content, location, properties);
    }

    /**
     * Atomic items reach next.append unchanged in this stub, whereas Saxon turns atomic values
     * into text content, with a single space between adjacent values.
     */
    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        flush();
        if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(next, CopyOptions.ALL_NAMESPACES, location);
        } else {
            next.append(item, location, properties);
        }
    }

    @Override
    public void close() throws XPathException {
        flush();
        next.close();
    }
}

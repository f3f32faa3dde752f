// Stand-in for the engine class ContentHandlerProxy: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ContentHandlerProxy extends SequenceReceiver {

    private final ContentHandler handler;
    private final Deque<NamespaceMap> namespaces = new ArrayDeque<>();
    private final Deque<NodeName> names = new ArrayDeque<>();
    private final Deque<NamespaceMap> declaredStack = new ArrayDeque<>();

    public ContentHandlerProxy(ContentHandler handler) {
        super(null);
        this.handler = handler;
    }

    private static XPathException wrap(SAXException e) {
        return new XPathException(e);
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        try {
            handler.startDocument();
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap ns,
                             Location location, int properties) throws XPathException {
        NamespaceMap parent = namespaces.isEmpty() ? NamespaceMap.emptyMap() : namespaces.peek();
        NamespaceMap declared = NamespaceMap.emptyMap();
        try {
            for (NamespaceBinding b : ns) {
                if (!b.getNamespaceUri().equals(parent.getNamespaceUri(b.getPrefix()))) {
                    handler.startPrefixMapping(b.getPrefix(), b.getNamespaceUri().toString());
                    declared = declared.put(b.getPrefix(), b.getNamespaceUri());
                }
            }
            AttributesImpl atts = new AttributesImpl();
            for (AttributeInfo att : attributes) {
                NodeName n = att.getNodeName();
                atts.addAttribute(n.getNamespaceUri().toString(), n.getLocalPart(), n.getDisplayName(), "CDATA", att.getValue());
            }
            handler.startElement(elemName.getNamespaceUri().toString(), elemName.getLocalPart(), elemName.getDisplayName(), atts);
        } catch (SAXException e) {
            throw wrap(e);
        }
        namespaces.push(ns);
        names.push(elemName);
        declaredStack.push(declared);
    }

    @Override
    public void endElement() throws XPathException {
        NodeName name = names.pop();
        namespaces.pop();
        try {
            handler.endElement(name.getNamespaceUri().toString(), name.getLocalPart(), name.getDisplayName());
            for (NamespaceBinding b : declaredStack.pop()) {
                handler.endPrefixMapping(b.getPrefix());
            }
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    /**
     * The properties argument is ignored here, so text that asks for disabled output escaping
     * reaches the handler as ordinary characters; Saxon's ContentHandlerProxy signals it to the
     * handler with the JAXP disable/enable-output-escaping processing instructions around the
     * text.
     */
    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        char[] c = chars.toString().toCharArray();
        try {
            handler.characters(c, 0, c.length);
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        try {
            handler.processingInstruction(name, data.toString());
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endDocument() throws XPathException {
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw wrap(e);
        }
    }

    @Override
    public void close() {
    }
}

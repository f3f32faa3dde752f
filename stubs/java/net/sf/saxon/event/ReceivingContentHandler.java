// Stand-in for the engine class ReceivingContentHandler: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Extends DefaultHandler2, whose DTD and entity callbacks do nothing, so unparsed entity
 * declarations never reach the receiver and comments inside a DTD are passed on as ordinary
 * comments; the engine's handler forwards the former to setUnparsedEntity and skips the latter.
 */
public class ReceivingContentHandler extends DefaultHandler2 {

    private Receiver out;
    private PipelineConfiguration pipe;
    private final StringBuilder text = new StringBuilder();
    private final Deque<NamespaceMap> namespaces = new ArrayDeque<>();
    private NamespaceMap pending = NamespaceMap.emptyMap();
    private Locator locator;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setReceiver(Receiver receiver) {
        this.out = receiver;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    private SAXException wrap(XPathException e) {
        return new SAXException(e);
    }

    private Loc location() {
        return locator == null ? Loc.NONE
                : new Loc(locator.getSystemId() == null ? out.getSystemId() : locator.getSystemId(),
                          locator.getLineNumber(), locator.getColumnNumber());
    }

    private void flush() throws XPathException {
        if (text.length() > 0) {
            out.characters(StringView.of(text.toString()), location(), 0);
            text.setLength(0);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            out.open();
            out.startDocument(0);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            flush();
            out.endDocument();
            out.close();
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        pending = pending.put(prefix, NamespaceUri.of(uri));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        try {
            flush();
            NamespaceMap inScope = namespaces.isEmpty() ? NamespaceMap.emptyMap() : namespaces.peek();
            for (var binding : pending) {
                inScope = inScope.put(binding.getPrefix(), binding.getNamespaceUri());
            }
            pending = NamespaceMap.emptyMap();
            namespaces.push(inScope);
            Loc loc = location();
            List<AttributeInfo> list = new ArrayList<>();
            for (int i = 0; i < atts.getLength(); i++) {
                if (!atts.getQName(i).startsWith("xmlns")) {
                    list.add(new AttributeInfo(name(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)),
                                               BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), loc, 0));
                }
            }
            out.startElement(name(uri, localName, qName), Untyped.INSTANCE, SequenceTool.attributeMapFromList(list),
                             inScope, loc, 0);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    private static FingerprintedQName name(String uri, String localName, String qName) {
        int colon = qName.indexOf(':');
        return new FingerprintedQName(colon < 0 ? "" : qName.substring(0, colon), NamespaceUri.of(uri),
                                      localName.isEmpty() ? qName : localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            flush();
            namespaces.pop();
            out.endElement();
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        try {
            flush();
            out.processingInstruction(target, StringView.of(data), Loc.NONE, 0);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        try {
            flush();
            out.comment(StringView.of(new String(ch, start, length)), Loc.NONE, 0);
        } catch (XPathException e) {
            throw wrap(e);
        }
    }
}

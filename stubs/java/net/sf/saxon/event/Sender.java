// Stand-in for the engine class Sender: only what this project calls.
package net.sf.saxon.event;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class Sender {

    private Sender() {
    }

    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        if (source instanceof DOMSource) {
            source = new DOMNodeWrapper(((DOMSource) source).getNode());
        }
        if (source instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) source;
            if (node.getNodeKind() == Type.DOCUMENT) {
                receiver.setSystemId(node.getSystemId());
                receiver.open();
                receiver.startDocument(0);
                for (NodeInfo child : node.children()) {
                    copy(child, receiver);
                }
                receiver.endDocument();
                receiver.close();
            } else {
                copy(node, receiver);
            }
            return;
        }
        InputSource input = SAXSource.sourceToInputSource(source);
        if (input == null) {
            throw new XPathException("Cannot read a source of class " + source.getClass().getName() + " as a stream");
        }
        try {
            XMLReader reader = options == null ? null : options.getXMLReader();
            if (reader == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                reader = factory.newSAXParser().getXMLReader();
            }
            Handler handler = new Handler(receiver, source.getSystemId());
            reader.setContentHandler(handler);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.parse(input);
        } catch (SAXException e) {
            if (e.getException() instanceof XPathException) {
                throw (XPathException) e.getException();
            }
            throw new XPathException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new XPathException(e);
        }
    }

    private static void copy(NodeInfo node, Receiver out) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                out.startElement(NameOfNode.makeName(node), Untyped.INSTANCE, node.attributes(), node.getAllNamespaces(),
                                 new Loc(node.getSystemId(), node.getLineNumber(), node.getColumnNumber()), 0);
                for (NodeInfo child : node.children()) {
                    copy(child, out);
                }
                out.endElement();
                break;
            case Type.TEXT:
                out.characters(node.getUnicodeStringValue(), Loc.NONE, 0);
                break;
            case Type.COMMENT:
                out.comment(node.getUnicodeStringValue(), Loc.NONE, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(node.getLocalPart(), node.getUnicodeStringValue(), Loc.NONE, 0);
                break;
            default:
                break;
        }
    }

    private static class Handler extends DefaultHandler2 {

        private final Receiver out;
        private final String systemId;
        private final StringBuilder text = new StringBuilder();
        private final Deque<NamespaceMap> namespaces = new ArrayDeque<>();
        private NamespaceMap pending = NamespaceMap.emptyMap();
        private Locator locator;

        Handler(Receiver out, String systemId) {
            this.out = out;
            this.systemId = systemId;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        private SAXException wrap(XPathException e) {
            return new SAXException(e);
        }

        private void flush() throws XPathException {
            if (text.length() > 0) {
                out.characters(StringView.of(text.toString()), Loc.NONE, 0);
                text.setLength(0);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            try {
                out.setSystemId(systemId);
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
                List<AttributeInfo> list = new ArrayList<>();
                for (int i = 0; i < atts.getLength(); i++) {
                    if (!atts.getQName(i).startsWith("xmlns")) {
                        list.add(new AttributeInfo(name(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)),
                                                   BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), Loc.NONE, 0));
                    }
                }
                Loc loc = locator == null ? Loc.NONE
                        : new Loc(locator.getSystemId() == null ? systemId : locator.getSystemId(),
                                  locator.getLineNumber(), locator.getColumnNumber());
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
}

// Stand-in for the engine class Sender: only what this project calls.
package net.sf.saxon.event;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Sender {

    private Sender() {
    }

    /**
     * Of the parse options, only a strict or lax schema validation mode and the XMLReader are
     * used; the engine's Sender also applies settings such as whitespace stripping, DTD validation
     * and filters, which this stub ignores.
     */
    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        if (options != null && (options.getSchemaValidationMode() == Validation.STRICT
                || options.getSchemaValidationMode() == Validation.LAX)) {
            receiver = receiver.getPipelineConfiguration().getConfiguration()
                    .addValidatorToPipeline(options, source.getSystemId(), receiver);
        }
        if (source instanceof AugmentedSource) {
            source = ((AugmentedSource) source).getContainedSource();
        }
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
            ReceivingContentHandler handler = new ReceivingContentHandler();
            handler.setPipelineConfiguration(receiver.getPipelineConfiguration());
            handler.setReceiver(receiver);
            receiver.setSystemId(source.getSystemId());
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
}

package com.welromex.ee.trans;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeChar;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.StringValue;

/**
 * ExpressionPresenterToJson is a Receiver that receives the serialized form of an expression tree as
 * event-based output from ExpressionPresenter, and transforms it to a structured form using JSONEmitter.
 * Each element becomes a map whose "N" entry holds the element name, whose attributes become further entries,
 * and whose children are held as an array in the "C" entry.
 */
public class ExpressionPresenterToJson extends ProxyReceiver {
    /**
     * Output goes straight to this emitter; events passed on to the proxy's Sink are discarded.
     */
    private final JSONEmitter out;
    /**
     * True from startElement until a child starts or the element ends. It means the element's map
     * is open but its "C" array has not been started.
     */
    private boolean pending = false;
    /**
     * Number of elements currently open; the top-level element is at level 1.
     */
    private int level = 0;

    /**
     * Create a Receiver to receive trace/diagnostic output as ExpressionPresenter XML, and generate the equivalent Json
     *
     * @param out  the receiving serializer for the Json output
     * @param pipe the pipeline configuration
     */

    public ExpressionPresenterToJson(JSONEmitter out, PipelineConfiguration pipe) {
        super(new Sink(pipe));
        this.out = out;
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element, with namespace information
     * @param type       the type annotation of the element
     * @param attributes the attributes of the element
     * @param namespaces in-scope namespace declarations for the element (and also for the new current context)
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant properties of the element node
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        if (pending) {
            // in this case the current element is the first child of its parent
            out.writeKey(new UnicodeChar('C'));
            out.startArray(false);
        }
        // For example, <a x="1"><b/></a> becomes {"N":"a","x":"1","C":[{"N":"b"}]}.
        out.startMap(false);
        out.writeKey(new UnicodeChar('N'));
        out.writeAtomicValue(new StringValue(elemName.getLocalPart()));
        for (AttributeInfo att: attributes) {
            out.writeKey(StringView.of(att.getNodeName().getLocalPart()));
            out.writeAtomicValue(new StringValue(att.getValue()));
        }
        pending = true;
        level++;
    }

    @Override
    public void endElement() throws XPathException {
        if (!pending) {
            // Not a terminal node, and so we are closing the array of children
            out.endArray();
        }
        // If this isn't the top level, we must be closing the map. (The top-level map is closed by endDocument())
        if (--level > 0) {
            out.endMap();
        }
        // Reset so the parent's own endElement sees false and closes its "C" array.
        pending = false;
    }

    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) throws XPathException {
        // The target becomes a key and the data becomes its string value, written into whatever
        // container is currently open.
        out.writeKey(StringView.of(target));
        out.writeAtomicValue(new StringValue(data));
    }

    @Override
    public void endDocument() throws XPathException {
        // Closes the top-level map, which endElement leaves open when the level drops to zero.
        out.endMap();
    }

    @Override
    public void close() throws XPathException {
        out.close();
    }
}

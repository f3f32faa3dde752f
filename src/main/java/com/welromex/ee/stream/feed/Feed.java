package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A feed is one stage of a streamed evaluation. It receives items (appended) and streamed
 * document or element nodes (notified as they start and end), and passes what it produces to the
 * next feed, its result feed, or at the end of the chain to an Outputter. Unless a subclass says
 * otherwise, everything is passed on unchanged, and a dynamic error travels along the chain to
 * the first feed that handles it, or is thrown by the last.
 */
public abstract class Feed extends Outputter {

    private final Outputter next;
    private final Feed resultFeed;
    private final XPathContext context;
    private Terminator terminator;
    private boolean failed;

    /**
     * Create a feed that delivers to another feed
     *
     * @param result  the next feed
     * @param context the dynamic context
     */
    Feed(Feed result, XPathContext context) {
        this((Outputter) result, context, result);
    }

    /**
     * Create a feed at the end of a chain, delivering to an Outputter
     *
     * @param out     the destination
     * @param context the dynamic context
     */
    Feed(Outputter out, XPathContext context) {
        this(out, context, null);
    }

    private Feed(Outputter next, XPathContext context, Feed resultFeed) {
        this.next = next;
        this.resultFeed = resultFeed;
        this.context = context;
        PipelineConfiguration pipe = next.getPipelineConfiguration();
        if (pipe == null && context.getController() != null) {
            pipe = context.getController().makePipelineConfiguration();
        }
        setPipelineConfiguration(pipe);
    }

    Feed getResult() {
        return resultFeed;
    }

    /**
     * Get the destination of this feed's output: the result feed, or at the end of the chain the
     * Outputter
     *
     * @return the next outputter
     */
    public Outputter getNextOutputter() {
        return next;
    }

    public XPathContext getContext() {
        return context;
    }

    /**
     * Get the terminator supplied when the feed was opened. A feed that opened only its result
     * feed shares the terminator of that feed.
     *
     * @return the terminator, or null if the feed has not been opened
     */
    public Terminator getTerminator() {
        return terminator != null || resultFeed == null ? terminator : resultFeed.getTerminator();
    }

    /**
     * Prepare to receive items; the result feed is opened too
     *
     * @param terminator used to stop the stream early where that is allowed
     * @throws XPathException if a dynamic error occurs
     */
    public void open(Terminator terminator) throws XPathException {
        this.terminator = terminator;
        if (resultFeed != null) {
            resultFeed.open(terminator);
        }
    }

    /**
     * Notify the start of a streamed document or element node selected for this feed. Here it is
     * passed on to the result feed.
     *
     * @param node     the node
     * @param location its location in the source
     * @return a Receiver for the events of the node's subtree, or null if none is wanted
     * @throws XPathException if a dynamic error occurs
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        return resultFeed == null ? null : resultFeed.startSelectedParentNode(node, location);
    }

    /**
     * Notify the end of the node most recently started. Here it is passed on to the result feed.
     *
     * @param location the location in the source
     * @throws XPathException if a dynamic error occurs
     */
    public void endSelectedParentNode(Location location) throws XPathException {
        if (resultFeed != null) {
            resultFeed.endSelectedParentNode(location);
        }
    }

    /**
     * Append an item. Here it is passed on.
     *
     * @param item the item
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        getNextOutputter().append(item);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        append(item);
    }

    /**
     * Notify that no more items will arrive. Here the next outputter is closed.
     *
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void close() throws XPathException {
        getNextOutputter().close();
    }

    /**
     * Send every item of a sequence to an outputter
     *
     * @param iter the items
     * @param out  the outputter
     * @throws XPathException if evaluating or writing an item fails
     */
    public void processItems(SequenceIterator iter, Outputter out) throws XPathException {
        Item item;
        while ((item = iter.next()) != null) {
            out.append(item);
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setHasFailed() {
        failed = true;
    }

    /**
     * Report a dynamic error: the feed is marked as failed and the error is passed to the result
     * feed, or thrown if this is the last feed of the chain
     *
     * @param error the error
     * @throws XPathException the error, unless a feed along the chain handles it
     */
    public void dynamicError(XPathException error) throws XPathException {
        setHasFailed();
        if (resultFeed != null) {
            resultFeed.dynamicError(error);
        } else {
            throw error;
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        getNextOutputter().startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        getNextOutputter().endDocument();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        getNextOutputter().startElement(elemName, type, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        getNextOutputter().startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        getNextOutputter().namespace(prefix, namespaceUri, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        getNextOutputter().attribute(attName, typeCode, value, location, properties);
    }

    @Override
    public void startContent() throws XPathException {
        getNextOutputter().startContent();
    }

    @Override
    public void endElement() throws XPathException {
        getNextOutputter().endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        getNextOutputter().characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        getNextOutputter().processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        getNextOutputter().comment(content, location, properties);
    }
}

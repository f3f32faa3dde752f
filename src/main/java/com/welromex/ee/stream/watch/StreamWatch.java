package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The watch that evaluates a streamed query or xsl:source-document body: it selects the document
 * node of the input and evaluates the inverted expression with that node as the context item,
 * writing the result to the WatchManager's outputter, which it closes at the end.
 */
public class StreamWatch extends Watch {

    private final Watch inner;

    /**
     * Create the watch
     *
     * @param inversion    the inverted expression
     * @param watchManager the WatchManager, whose outputter receives the result
     * @param context      the dynamic context
     * @throws XPathException if the watch of the inverted expression cannot be made
     */
    public StreamWatch(Inversion inversion, WatchManager watchManager, XPathContext context) throws XPathException {
        inner = inversion.getWatch(watchManager, new DecomposingFeed(watchManager.getOutputter(), context), context);
    }

    /**
     * The document node is selected, and becomes the anchor of the inverted expression
     */
    @Override
    public boolean matches(NodeInfo node, XPathContext context) {
        if (node.getNodeKind() == Type.DOCUMENT) {
            inner.setAnchorNode(node);
            return true;
        }
        return false;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        inner.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        return inner.startSelectedParentNode(node, location);
    }

    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        inner.endSelectedParentNode(location);
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        inner.processItem(item);
    }

    @Override
    public void close() throws XPathException {
        inner.close();
    }
}

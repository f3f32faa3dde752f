package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for an expression whose operand is atomized, such as a comparison or min() and max(). A
 * streamed document or element node that reaches it is atomized: its text is gathered as the node
 * streams past, and when the node ends its typed value is appended to this feed, one atomic value
 * at a time, like any other item.
 */
public class AtomicItemFeed extends ItemFeed {

    /**
     * The nodes being atomized, with the text gathered so far; innermost on top
     */
    private final Stack<TextGatherer> open = new Stack<>();

    /**
     * Create the feed
     *
     * @param expression the expression whose evaluation the feed performs
     * @param result     the feed that receives the results
     * @param context    the dynamic context
     */
    public AtomicItemFeed(Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
    }

    /**
     * Start gathering the text of a streamed node
     *
     * @return the Receiver that gathers the text
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) {
        TextGatherer gatherer = new TextGatherer(node);
        open.push(gatherer);
        return gatherer;
    }

    /**
     * The node has ended: its typed value is appended to this feed
     */
    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        TextGatherer gatherer = open.pop();
        if (!hasFailed()) {
            gatherer.node.setStringValue(StringView.of(gatherer.text.toString()));
            processItems(gatherer.node.atomize().iterate(), this);
        }
    }

    /**
     * Gathers the text content of a node; text inside nested nodes is part of it
     */
    private class TextGatherer extends Sink {

        private final FleetingParentNode node;
        private final StringBuilder text = new StringBuilder();

        TextGatherer(FleetingParentNode node) {
            super(AtomicItemFeed.this.getPipelineConfiguration());
            this.node = node;
        }

        @Override
        public void characters(UnicodeString chars, Location location, int properties) {
            text.append(chars);
        }
    }
}

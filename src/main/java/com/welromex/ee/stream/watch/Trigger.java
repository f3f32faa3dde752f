package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that hands each node matching its pattern to an action, a feed: document and element
 * nodes as they start and end, with their events; other nodes as appended items.
 */
public class Trigger extends PatternWatch {

    private final ItemFeed action;
    private final XPathContext context;

    /**
     * Create a trigger
     *
     * @param selection the pattern selecting the nodes
     * @param action    the feed that receives them
     * @param context   the dynamic context
     */
    public Trigger(Pattern selection, ItemFeed action, XPathContext context) {
        setSelection(selection);
        this.action = action;
        this.context = context;
    }

    public ItemFeed getAction() {
        return action;
    }

    /**
     * The pattern is matched in the trigger's own context, where any variables it refers to are
     * bound.
     */
    @Override
    public boolean matches(NodeInfo node, XPathContext defaultContext) throws XPathException {
        return super.matches(node, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        action.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        return action.startSelectedParentNode(node, location);
    }

    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        action.endSelectedParentNode(location);
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        action.append(item);
    }

    @Override
    public void close() throws XPathException {
        action.close();
    }
}

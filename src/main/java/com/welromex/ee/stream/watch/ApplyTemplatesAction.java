package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The action that applies the template rules of a mode to each node it is given. A streamed node
 * is taken in as it streams past, as a copy that carries the accumulator values of its nodes, and
 * the templates are applied to the copy when the node has ended; a grounded item is processed at
 * once. The results go to the result feed.
 */
public class ApplyTemplatesAction extends ItemFeed {

    private Component.M mode;
    private WatchManager watchManager;
    private ParameterSet actualParams;
    private ParameterSet tunnelParams;
    private CopyOfFeed absorber;

    /**
     * Create the action
     *
     * @param exp     the instruction that applies templates, or null for the initial mode
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public ApplyTemplatesAction(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    public void setMode(Component.M mode) {
        this.mode = mode;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    public void setActualParams(ParameterSet params) {
        this.actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) {
        this.tunnelParams = params;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        absorber = new CopyOfFeed(watchManager, new TemplateApplier(), getContext());
        absorber.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        return absorber.startSelectedParentNode(node, location);
    }

    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        absorber.endSelectedParentNode(location);
    }

    @Override
    public void append(Item item) throws XPathException {
        absorber.append(item);
    }

    @Override
    public void close() throws XPathException {
        absorber.close();
    }

    /**
     * Apply the templates of the mode to one item
     *
     * @param c   a new context whose context item is the item
     * @param out the destination of the results
     * @throws XPathException if a dynamic error occurs
     */
    protected void applyTemplates(XPathContextMajor c, Outputter out) throws XPathException {
        Location location = getExpression() == null ? Loc.NONE : getExpression().getLocation();
        Expression.dispatchTailCall(mode.getActor().applyTemplates(actualParams, tunnelParams, out, c, location));
    }

    public Component.M getMode() {
        return mode;
    }

    /**
     * Applies the templates to each item it receives, writing to the result feed of the action
     */
    private class TemplateApplier extends ItemFeed {

        TemplateApplier() {
            super(ApplyTemplatesAction.this.getExpression(), ApplyTemplatesAction.this.getResultFeed(),
                  ApplyTemplatesAction.this.getContext());
        }

        @Override
        public void append(Item item) throws XPathException {
            XPathContextMajor c = getContext().newContext();
            c.setCurrentIterator(new ManualIterator(item));
            applyTemplates(c, getNextOutputter());
        }
    }
}

package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.coercion.AtomicCoercionPlan;
import net.sf.saxon.type.coercion.CoercionPlan;
import net.sf.saxon.type.coercion.CoercionRequest;
import net.sf.saxon.type.coercion.SequenceCoercer;
import net.sf.saxon.type.gnode.GNodeType;
import net.sf.saxon.value.SequenceType;

/**
 * This class provides the Adjunct for a SequenceCoercer expression.
 */
public class CoercerAdjunct extends ComposingAdjunct implements FeedMaker {

    /**
     * Compute the streamability of the expression attached to this adjunct
     *
     * @param contextInfo context information for the streamability analysis
     * @param reasons     output parameter to receive a list of reasons for non-streamability
     * @return the computed streamability
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SequenceCoercer coercer = (SequenceCoercer) getExpression();
        ItemType requiredType = coercer.getItemType();

        // For non-node required types the generic composing rules apply. For node types the result
        // is the operand's own posture and sweep, unchanged.
        if (requiredType.getGenre() != Genre.XNODE && !(requiredType instanceof GNodeType)) {
            return super.computeStreamability(contextInfo, reasons);
        } else {
            Expression operand = coercer.getOperand().getChildExpression();
            return Streamability.getStreamability(operand, contextInfo, reasons);
        }
    }

    /**
     * Make the feed that implements this expression as a composing action
     *
     * @param uplevel the feed to receive the results of the expression being modelled by this composer
     * @return the created ItemFeed
     */
    @Override
    public ItemFeed makeComposingAction(
            WatchManager watchManager,
            ItemFeed uplevel,
            XPathContext context) {
        return makeItemFeed(watchManager, uplevel, context);
    }

    /**
     * This method allows an adjunct to make a feed on the fly
     *
     * @param uplevel the feed to which the new feed should be connected to deliver results
     * @return a feed that applies the coercion to each item it receives
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed uplevel, XPathContext context) {
        SequenceCoercer coercer = (SequenceCoercer)getExpression();
        CoercionPlan plan = ((SequenceCoercer) getExpression()).getCoercionPlan();
        // An atomic plan whose input may contain nodes needs typed values, not streamed nodes. A
        // TypedValueFeed is therefore put in front of the coercing feed.
        if (plan instanceof AtomicCoercionPlan) {
            ItemType fromType = coercer.getOperand().getChildExpression().getItemType();
            UType fromPType = fromType.getUType();
            if (fromPType.overlaps(UType.XNODE)) {
                CoercingItemFeed converter = new CoercingItemFeed(getExpression(), uplevel, context);
                return new TypedValueFeed(converter, context);
            }
        }
        // In every other case items go straight to coercion.
        return (new CoercingItemFeed(getExpression(), uplevel, context));
    }

    public static class CoercingItemFeed extends ItemFeed {

        final CoercionPlan plan;
        final ItemType requiredType;
        final CoercionRequest request;

        /**
         * Constructor
         *
         * @param coercer the SequenceCoercer being implemented
         * @param uplevel the feed to receive the coerced items
         * @param context the dynamic context
         */
        public CoercingItemFeed(Expression coercer, ItemFeed uplevel, XPathContext context) {
            super(coercer, uplevel, context);
            // The plan, required type and request are fixed per feed and reused for every item.
            this.plan = ((SequenceCoercer) getExpression()).getCoercionPlan();
            this.requiredType = ((SequenceCoercer) getExpression()).getItemType();
            // The request carries the role supplier and location so that coercion errors can
            // report where they arose.
            this.request = new CoercionRequest(SequenceType.ANY_SEQUENCE, coercer.getConfiguration(),
                    ((SequenceCoercer) getExpression()).getRoleSupplier(),
                    getExpression().getLocation());
        }

        /**
         * Receive an Item
         *
         * @param item the item received
         * @throws XPathException if the coercion fails
         */
        @Override
        public void append(Item item) throws XPathException {
            // One input item may yield zero or more coerced items, each passed on to the result
            // feed. A failed coercion propagates as an XPathException.
            processItems(plan.coerceItem(item, requiredType, request).iterate(), getResultFeed());
        }

        /**
         * Add the Start Element event.
         *
         * @param node the matching node
         * @return a Receiver to receive the streamed content
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return super.startSelectedParentNode(node, locationId);
        }

        /**
         * End the event stream at this level.
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            super.endSelectedParentNode(locationId);
        }

        /**
         * Close the event list at this level
         */
        @Override
        public void close() throws XPathException {
            super.close();
        }

    }


    /**
     * Get a watch maker for this expression. A watch maker is the means by which the expression, in the upward phase,
     * associate with the base-level feeds a mechanism to detect when execution should be triggered.
     *
     * @param forGrouping true if we are constructing a watch to support xsl:for-each-group with group-starting-ending.
     *                         In this case a match should result in an append() call, rather than a startElement() call, as the former
     *                         will result in the previous group being closed off.
     * @return the watch maker, if this expression supports streaming; otherwise null
     * @throws XPathException if the expression does not support streaming
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return super.getWatchMaker(forGrouping);
    }
}

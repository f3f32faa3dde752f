/*
 * Streams the map constructor whose first argument is a block of map entries. computeStreamability
 * gives a grounded result only when every child is a map:entry call or a literal and the options
 * permit streaming, and getWatchMaker inverts each consuming child once, caching the inversions by
 * child position. At run time NewMapForkingFeed evaluates the non-consuming children when it opens
 * and registers a watch for each consuming one, whose SingleProngFeed adds entries back into the
 * forking feed's map; the map is emitted when the forking feed closes. NewMapSimpleFeed instead
 * merges every incoming map item. Duplicate keys raise XTDE3365 in each of the three feeds.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.ma.map.EmptyMap;
import net.sf.saxon.ma.map.ExtensibleMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

/**
 * StreamingAdjunct for the new "map" expression
 */
public class NewMapStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * One slot per child of the block, in child order: the inversion of a consuming child, or null
     * for a child evaluated directly. Filled on the first getWatchMaker call and read by
     * NewMapForkingFeed.open, so that call must happen first.
     */
    private Inversion[] actionInversions;

    /**
     * Override the normal method in the case where streaming is allowed, and all
     * the children are map entries or literals.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        // Only the block form is analysed here; any other first argument falls back to the general
        // rules.
        if (!(block instanceof Block)) {
            return super.computeStreamability(contextInfo, reasons);
        }
        boolean allXslMapEntry = true;
        for (Operand child : block.operands()) {
            // A single child that is neither a map:entry call nor a literal disables this special
            // handling.
            if (!(child.getChildExpression().isCallOn(MapFunctionSet.MapEntry.class)) &&
                    !(child.getChildExpression() instanceof Literal)) {
                allXslMapEntry = false;
                break;
            }
        }
        if (!allXslMapEntry) {
            return super.computeStreamability(contextInfo, reasons);
        }

        // Streaming is only allowed if no options are given, or the options explicitly allow it
        boolean streamable = false;
        // With one argument there are no options; a literal options map must be empty or carry
        // saxon:allow-streaming set to true, and options given by any non-literal expression leave
        // streamable false.
        if (exp.getArity() == 1) {
            streamable = true;
        } else {
            Expression options = exp.getArg(1);
            if (options instanceof Literal) {
                MapItem optionsValue = (MapItem) ((Literal)options).getGroundedValue();
                if (optionsValue.isEmpty()) {
                    streamable = true;
                } else {
                    BooleanValue streamingOK = (BooleanValue)optionsValue.get(new QNameValue("", NamespaceUri.SAXON, "allow-streaming"));
                    if (streamingOK != null && streamingOK.getBooleanValue()) {
                        streamable = true;
                    }
                }
            }
        }
        if (!streamable) {
            // The reason is recorded before falling back, so the result explains why this route
            // was not taken.
            reasons.add("The xsl:map instruction allows duplicate keys.");
            return super.computeStreamability(contextInfo, reasons);
        }
        Operand[] children = ((Block) block).getOperanda();
        // An empty block yields an empty map without consuming any input.
        if (children.length == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : children) {
            Expression e = o.getChildExpression();
            PostureAndSweep operandPS = Streamability.getStreamability(e, contextInfo, reasons);
            // Any roaming or free-ranging child makes the whole construct roaming and
            // free-ranging, and that verdict is also stored on the block; otherwise the children's
            // sweeps are combined with wider.
            if (operandPS.getPosture() == Posture.ROAMING || operandPS.getSweep() == Sweep.FREE_RANGING) {
                Streamability.setPostureAndSweep(block, PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            sweep = Streamability.wider(sweep, operandPS.getSweep());
        }

        // The combined result is a grounded map carrying the widest child sweep, and it is stored
        // on the block as well as returned.
        PostureAndSweep resultPS = new PostureAndSweep(Posture.GROUNDED, sweep);
        Streamability.setPostureAndSweep(block, resultPS);
        return resultPS;
    }

    /**
     * Casts argument 0 to Block; it is reached only on the streaming path, after getWatchMaker has
     * seen a Block there.
     */
    private Operand[] getChildren() {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression arg = exp.getArg(0);
        return ((Block)arg).getOperanda();
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }

        Operand[] actions = getChildren();
        // Built once and reused, so the forGrouping flag of the first call decides the inversions
        // that later calls get.
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i=0; i<actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                // Only consuming children need an inversion; the others are evaluated directly
                // when the forking feed opens.
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(action, forGrouping);
                } else {
                    actionInversions[i] = null;
                }
            }
        }

        // Each use of the watch maker builds its own forking feed, so map state is not shared
        // between evaluations; the feed is wrapped in a Trigger on the anchor pattern.
        return (watchManager, out, context) -> {
            final NewMapForkingFeed feed =
                    new NewMapForkingFeed(getExpression(), this, out, context, watchManager);
            return new Trigger(AnchorPattern.getInstance(), feed, context);
        };

    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Used when the argument arrives as a plain sequence of items; each item must be a map.
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    /**
     * Collects one map from all children of the block: direct children are merged during open,
     * consuming children later through their SingleProngFeed, and the whole map is emitted only at
     * close.
     */
    private static class NewMapForkingFeed extends ItemFeed {

        private final NewMapStreamer streamer;
        private final WatchManager watchManager;
        /**
         * Starts empty on each open, grows through persistent put calls, and is nulled on close.
         */
        private MapItem resultMap;

        NewMapForkingFeed(Expression exp, NewMapStreamer streamer, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.streamer = streamer;
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = EmptyMap.INSTANCE_40;
            Operand[] actions = streamer.getChildren();
            for (int i=0; i<actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                // A consuming child gets its own prong feed, registered as a watch from its cached
                // inversion; inversions are indexed like the children, so index i here must match
                // index i in getWatchMaker.
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    ItemFeed feed = new SingleProngFeed(getExpression(), getResultFeed(), getContext(), this);
                    watchManager.addWatch(streamer.actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // A non-consuming child is evaluated now, and each of its entries is added
                    // unless the key is already present, in which case XTDE3365 is reported and
                    // the earlier value kept.
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    for (KeyValuePair pair : sm.keyValuePairs()) {
                        if (resultMap.get(pair.key()) != null) {
                            XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key()), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.put(pair.key(), pair.value());
                        }
                    }
                }
            }
        }

        /**
         * Start a selected node. Not used by this feed.
         *
         * @param node     the node being selected
         * @param locationId The location ID of this location
         * @return always null
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return null;
        }

        /**
         * Append an item to the sequence. Not supported by this feed.
         *  @param item the item to be appended
         * @throws UnsupportedOperationException always
         */

        @Override
        public void append(Item item) throws XPathException {
            throw new UnsupportedOperationException();
        }

        /**
         * Close the Outputter, indicating that no more will be appended
         */
        @Override
        public void close() throws XPathException {
            // Output and the downstream close happen only when neither this feed nor any prong has
            // failed, since prongs forward their failures here.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            // Cleared in every case, so a further use needs a new open.
            resultMap = null;
        }

        /**
         * Lets prongs check for duplicates across every child, including those merged during open.
         */
        public boolean containsKey(AtomicValue key) {
            return resultMap.get(key) != null;
        }

        public void addEntry(AtomicValue key, GroundedValue value) {
            resultMap = resultMap.put(key, value);
        }

    }

    /**
     * Receives the map produced by one consuming child and merges it into the shared forking feed
     * instead of writing to its own output.
     */
    private static class SingleProngFeed extends ItemFeed {

        private final NewMapForkingFeed forkingFeed;

        /**
         * Create an ItemFeed
         *
         * @param expression Expression to which the feed relates
         * @param out          The destination where contructed items may be written
         * @param context      The dynamic context at start of execution
         * @param forkingFeed  The feed that collects the map entries
         */
        public SingleProngFeed(Expression expression, ItemFeed out, XPathContext context, NewMapForkingFeed forkingFeed) {
            super(expression, out, context);
            this.forkingFeed = forkingFeed;
        }

        /**
         * Carry out any initialization operations required when flushing commences
         *
         * @param terminator used to force early termination if required. (This is called before
         *                   processing the first item to get things lined up, so the termination conditions won't
         *                   yet have been set.)
         */
        @Override
        public void open(Terminator terminator) {
        }

        /**
         * Append an item to the sequence.
         *  @param item the item to be appended
         * @throws net.sf.saxon.trans.XPathException if a dynamic error is reported
         */
        @Override
        public void append(Item item) throws XPathException {
            // Each key is checked against the whole collected map, so a key produced by two
            // different children is reported as XTDE3365 and its first value kept.
            for (KeyValuePair pair : ((MapItem)item).keyValuePairs()) {
                if (forkingFeed.containsKey(pair.key())) {
                    XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key()), "XTDE3365");
                    dynamicError(err);
                } else {
                    forkingFeed.addEntry(pair.key(), pair.value());
                }
            }
        }

        /**
         * Close the Outputter, indicating that no more will be appended
         */
        @Override
        public void close() {
        }

        @Override
        public void setHasFailed() {
            // Forwarding the failure makes the forking feed's close suppress the map when any
            // prong fails.
            forkingFeed.setHasFailed();
        }
    }

    /**
     * Merges a stream of map items into one map, which is emitted at close unless a failure was
     * recorded.
     */
    private static class NewMapSimpleFeed extends ItemFeed {

        MapItem resultMap;

        NewMapSimpleFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new ExtensibleMap(40);
        }

        @Override
        public void append(Item item) throws XPathException {
            if (item instanceof MapItem) {
                for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                    // A duplicate key is reported, after which the put still runs with the later
                    // value.
                    if (resultMap.get(pair.key()) != null) {
                        XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key()), "XTDE3365");
                        dynamicError(err);
                    }
                    resultMap = resultMap.put(pair.key(), pair.value());
                }
            } else {
                // A non-map item raises the type error XPTY0004 and contributes no entries.
                XPathException err = new XPathException("Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        @Override
        public void close() throws XPathException {
            // As in the forking feed, a recorded failure suppresses both the map and the
            // downstream close.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }


}

package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for user-defined function calls where the first argument has streaming category "ABSORB"
 */
public class AbsorbingFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * The first argument is analysed on its own, with transmission usage: a crawling posture makes
     * the call unstreamable. Otherwise it is switched to absorption and the general rules decide
     * the result.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Callers may pass null. A local list lets the adds below run without checks, but those
        // messages are then discarded.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operands = exp.getOperanda().copy();
        // treat the first argument as a transmission operand which might be overridden
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        // Arguments after the first are not streamed through the function, so their usage comes
        // only from the declared parameter type.
        for (int i=1; i<operands.length; i++) {
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        PostureAndSweep first = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A crawling first argument can select nested nodes, which an absorbing function cannot
        // take in document order.
        if (first.getPosture() == Posture.CRAWLING) {
            reasons.add("The first argument to a function with streamability=absorbing must not have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Set the usage of operand 0 to be absorption
        operands[0].setUsage(OperandUsage.ABSORPTION);
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // A null pattern means the first argument cannot be matched while streaming, and no
        // WatchMaker is offered.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return (watchManager, out, context) -> {
                // Each Trigger gets its own action, so per-match state (stack frame, inner watch)
                // is never shared between watches.
                AbsorbingFunctionCallAction action = new AbsorbingFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        } else {
            return null;
        }
    }

    /**
     * Per-match action for an absorbing function call. Each selected item becomes parameter 0 of
     * the function, whose body runs as an inner watch built from the function's inversion.
     */
    private static class AbsorbingFunctionCallAction extends ItemFeed {
        // Class to handle the context item for each node matched

        private XPathContextMajor localContext;

        private WatchManager watchManager;

        private StreamableUserFunction targetFunction;

        private Watch innerWatch;

        private boolean started;

        public AbsorbingFunctionCallAction(Expression expr, ItemFeed out, XPathContext context) {
            super(expr, out, context);
        }

        @Override
        public void open(Terminator onClose) throws XPathException {
            super.open(onClose);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            // Argument evaluators must exist before evaluateArguments is called below.
            exp.allocateArgumentEvaluators();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The inversion is built here so that start() can fetch it with getInversion.
            targetFunction.makeInversion();
            // Create a local context for the function body, with a stack frame holding the evaluated arguments
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            // Reset on every open, so each opening builds a fresh inner watch.
            started = false;
        }

        /**
         * Set the watch-manager on this matched node
         *
         * @param watchManager the watch manager
         */

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode location, Location locationId) throws XPathException {
            // this method is called when the first operand of the function is a single node which matches
            // the pattern on the current Trigger
            XPathContext context = localContext;
            // Slot 0 of the stack frame is the function's first parameter.
            context.setLocalVariable(0, location);
            // Read before start() sets started. The inner watch is registered with the manager
            // only on the first matched node.
            boolean first = !started;
            start();
            // The anchor moves to each newly matched node, even when the watch is already
            // registered.
            innerWatch.setAnchorNode(location);
            if (first) {
                watchManager.addWatch(innerWatch, false);
            }

            return null;
        }

        /**
         * Builds and opens the inner watch at most once per open(). Later calls do nothing.
         */
        private void start() throws XPathException {

            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResultFeed(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        /**
         * Append an item: it is bound to the first argument of the function and passed
         * to the action of the inner watch.
         *
         * @param item the item to be appended
         * @throws XPathException if the event cannot be promulgated successfully
         */

        @Override
        public void append(Item item) throws XPathException {
            // After a failure, further items are ignored.
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().append(item);
            }
        }

        /**
         * Notify the end of a single selected node.
         *
         * @throws XPathException if the event cannot be promulgated successfully
         */

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
        }

        /**
         * Close the sequence, closing and removing the inner watch.
         *
         * @throws XPathException if the event cannot be promulgated successfully
         */

        @Override
        public void close() throws XPathException {
            // Called in case nothing was appended or matched, so innerWatch exists before it is
            // closed and removed.
            start();
            innerWatch.close();
            watchManager.removeWatch(innerWatch);
        }

    }

    /**
     * Make an ItemFeed for a given instruction
     *
     * @param watchManager The watch manager
     * @param out          The next receiver down the output chain
     * @param context      The run-time context
     * @return ItemFeed the constructed ItemFeed
     * @throws net.sf.saxon.trans.XPathException
     *          in the event of a failure
     */

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Same action as the one the WatchMaker wraps in a Trigger, but returned directly as a
        // feed.
        AbsorbingFunctionCallAction feed = new AbsorbingFunctionCallAction(getExpression(), out, context);
        feed.setWatchManager(watchManager);
        return feed;
    }

}

/*
 * Decides whether a call to a user function whose first argument is streamed can itself be
 * streamed, and builds the runtime feed that evaluates such a call. computeStreamability checks
 * the postures of the arguments and of the function body. getWatchMaker and makeItemFeed both
 * create a DeepDescentFunctionCallAction. On open, the action resolves the target function, builds
 * its inversion and prepares a new context holding the evaluated arguments. Each selected node or
 * item is then bound to argument slot 0 and passed to one inner watch, which the action creates
 * from the inversion the first time it is needed and reuses afterwards.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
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
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.gnode.NodeKindType;

public class DeepDescentFunctionCallAdjunct extends TransmissionAdjunct {

    public DeepDescentFunctionCallAdjunct() {};


    /**
     * Every failed check appends a reason and returns ROAMING_AND_FREE_RANGING. Example: a
     * striding first argument, grounded and motionless other arguments, a crawling consuming body,
     * a declared type of element() and a supplied type of element() give striding posture with
     * consuming sweep.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null list is replaced so that the reason-adding calls below cannot fail, but reasons
        // added to it are not visible to the caller.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operands = exp.getOperanda().copy();
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.length; i++) {
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }


        // The first argument must be striding or grounded. If it's grounded, then no stream process is needed.
        // The second and subsequent arguments must be grounded and motionless.

        PostureAndSweep firstPs = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstPosture = firstPs.getPosture();
        // Crawling, climbing or roaming first arguments are rejected here, before the other
        // arguments or the body are examined.
        if (firstPosture != Posture.STRIDING && firstPosture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a deep-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        for (int argIndex = 1; argIndex < exp.getArity(); argIndex++) {
            Expression arg = exp.getArg(argIndex);
            PostureAndSweep argPs = Streamability.getStreamability(arg, contextInfo, reasons);
            // Both the posture and the sweep must equal those of GROUNDED_AND_MOTIONLESS, so a
            // grounded but consuming argument still fails.
            if (argPs.getPosture() != PostureAndSweep.GROUNDED_AND_MOTIONLESS.getPosture()
                    || argPs.getSweep() != PostureAndSweep.GROUNDED_AND_MOTIONLESS.getSweep()) {
                reasons.add("Posture of the second and subsequent arguments to a deep-descent function must (for now) be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        // A grounded first argument needs no stream processing, so the body is not checked and the
        // result keeps the first argument's sweep.
        if (firstPosture == Posture.GROUNDED) {
            return new PostureAndSweep(Posture.GROUNDED, firstPs.getSweep());
        }

        // The body is assessed with the caller's context information, and it must crawl because
        // the function descends into the subtree of each node it is given.
        PostureAndSweep bodyPS = Streamability.getStreamability(target.getBody(), contextInfo, reasons);
        if (bodyPS.getPosture() != Posture.CRAWLING) {
            reasons.add("The body of the deep-descent function must have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else if (bodyPS.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("The body of the deep-descent function must have motionless or consuming sweep");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        ItemType declared = target.getArgumentType(0).getPrimaryType();
        // Parent nodes here means documents or elements. A parameter declared as attribute() is
        // disjoint from both kinds, so this flag is false.
        boolean declaredTypeAllowsParentNodes =
                th.relationship(declared, NodeKindType.DOCUMENT) != Affinity.DISJOINT ||
                        th.relationship(declared, NodeKindType.ELEMENT) != Affinity.DISJOINT;
        ItemType supplied = exp.getArg(0).getItemType();
        boolean suppliedTypeAllowsParentNodes =
                th.relationship(supplied, NodeKindType.DOCUMENT) != Affinity.DISJOINT ||
                        th.relationship(supplied, NodeKindType.ELEMENT) != Affinity.DISJOINT;

        // Descent consumes the stream only when both the declared and the supplied types can hold
        // parent nodes; otherwise the first argument's posture and sweep are returned unchanged.
        if (declaredTypeAllowsParentNodes && suppliedTypeAllowsParentNodes) {
            return new PostureAndSweep(firstPosture, Sweep.CONSUMING);
        } else {
            return firstPs;
        }

    }

    /**
     * The trigger pattern is derived from the first argument. When no streaming pattern can be
     * made, null is returned and no watch is created.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        UserFunctionCall instruction = (UserFunctionCall)getExpression();
        Expression select = instruction.getArg(0);
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // Each invocation of the returned watch maker builds a fresh action, so separate
            // triggers never share argument state.
            return (watchManager, out, context) -> {

                DeepDescentFunctionCallAction action =
                        new DeepDescentFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        } else {
            return null;
        }
    }




    /**
     * Acts as the action of a trigger, or as a plain item feed, that drives the inverted body of
     * the target function once for each selected node or item.
     */
    private static class DeepDescentFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        /**
         * Guards start so that innerWatch is created and opened at most once, however many nodes
         * or items arrive.
         */
        private boolean started;

        DeepDescentFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * The order matters here: argument evaluators must be allocated before evaluateArguments
         * is called, and makeInversion must run before start asks for the inversion. Arguments are
         * evaluated once against the outer context, so grounded arguments stay fixed for the whole
         * stream.
         */
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall)getExpression();
            exp.allocateArgumentEvaluators();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction)target.getActor();
            targetFunction.makeInversion();
            // The function runs in its own major context with the target as current component, so
            // its local variables do not overwrite the caller's.
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Slot 0 holds the first parameter, and it is overwritten for each selected node.
            XPathContext context = localContext;
            context.setLocalVariable(0, node);
            start();
            // Anchoring the inner watch at the node restricts its matching to that node's subtree,
            // and the watch is registered without replacing existing ones.
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
        }

        /**
         * The inner watch writes straight into this feed's result feed and evaluates within
         * localContext, so its output becomes the call's output.
         */
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResultFeed(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().append(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            watchManager.removeWatch(innerWatch);
        }

        @Override
        public void close() throws XPathException {
            start();
            innerWatch.close();
            super.close();
        }
    }

    /**
     * Builds the same action without a trigger, for use when the function call's items are
     * delivered directly to a feed.
     */
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
            DeepDescentFunctionCallAction action =
                    new DeepDescentFunctionCallAction(getExpression(), out, context);
            action.setWatchManager(watchManager);
            return action;

    }


}

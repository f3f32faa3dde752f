/*
 * Evaluates an accumulator over a streamed input as node events arrive, keeping one running value
 * in currentValue. open creates a clean context and computes the initial value;
 * startSelectedParentNode applies the pre-descent rule to a parent node, and endSelectedParentNode
 * applies the post-descent rule; processItem applies both rules back to back to a leaf node.
 * Pre-descent values are also kept per depth so the getters can return them later. Evaluation
 * errors are not thrown when they occur: they are stored wrapped in an ObjectValue and thrown only
 * when a getter reads the value. setWatchManager and setNodeStack must be called before open and
 * before any event, because these methods use both.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.IndexedStack;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.ObjectValue;

/**
 * A watch to evaluate an accumulator
 */
public class AccumulatorWatch extends PatternWatch {

    private final Accumulator accumulator;

    /**
     * Rule sets searched with getRule for each node; a null rule means the value passes through
     * unchanged.
     */
    private final SimpleMode preDescentMode;
    private final SimpleMode postDescentMode;

    /**
     * Pre-descent value for each level of the current path, written through setAtDepth and read by
     * depth in getPreDescentValue.
     */
    private final IndexedStack<Sequence> preDescentStack = new IndexedStack<>();
    /**
     * One outputter for each open element whose post-descent rule captures; pushed at its start
     * and popped in applyRule at its end, so pushes and pops nest like the elements.
     */
    private final Stack<ComplexContentOutputter> captureStack = new Stack<>();
    /**
     * Running value; it may hold an ObjectValue wrapping an XPathException instead of a real
     * sequence.
     */
    private Sequence currentValue;

    /**
     * Last nodes handled in each phase, compared by node number so that a second call for the same
     * node does nothing.
     */
    private FleetingNode lastPredescentNode = null;
    private FleetingNode lastPostdescentNode = null;
    /**
     * Phase whose rule is being evaluated right now, as reported by isBeingComputed; it is reset
     * to UNSPECIFIED after each rule.
     */
    private AccumulatorFn.Phase beingComputed = AccumulatorFn.Phase.UNSPECIFIED;

    private XPathContextMajor context;

    private WatchManager watchManager;
    /**
     * Stack of open nodes shared with the caller; its size gives the depth used for
     * preDescentStack.
     */
    private Stack<FleetingNode> nodeStack;

    /**
     * Create a watch for the given accumulator, selecting all nodes.
     *
     * @param accumulator the accumulator being evaluated.
     */
    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;

        this.preDescentMode = accumulator.getPreDescentRules();
        this.postDescentMode = accumulator.getPostDescentRules();


        // A pattern matching any node, so every node event reaches this watch.
        setSelection(new ItemTypePattern(AnyXNodeType.getInstance()));
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public XPathContext getContext() {
        return context;
    }

    public void open(Terminator terminator) throws XPathException {
        // Needs watchManager to be set; the new context is kept and reused for rule matching in
        // every later event.
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        // The frame is sized for the variables of the initial-value expression only.
        context.setStackFrame(slotManager,
                SequenceTool.makeSequenceArray(slotManager.getNumberOfVariables()));
        // A ManualIterator lets each event set the context item and advance the position by hand.
        context.setCurrentIterator(new ManualIterator());

        try {
            currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
        } catch (XPathException err) {
            // A failing initial value is stored, and applyRule then passes it through unchanged
            // until a getter throws it.
            currentValue = new ObjectValue<>(err);
        }
    }


    public void setNodeStack(Stack<FleetingNode> stack) {
        this.nodeStack = stack;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        int nodeNr = node.getNodeNumber();
        // An earlier getPreDescentValue call may already have processed this node, so the event is
        // ignored.
        if (lastPredescentNode != null && nodeNr==lastPredescentNode.getNodeNumber()) {
            return null;
        } else {
            lastPredescentNode = node;
        }
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        // If no rule matches, the old value is still recorded at this depth.
        Sequence value = currentValue;
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            value = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            currentValue = value;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(
                        accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": "
                                + Err.depictSequence(value));
            }
        }
        if (node.getNodeKind() == Type.ELEMENT) {
            Rule capture = postDescentMode.getRule(node, context);
            // For an element whose post-descent rule captures, a snapshot feed is registered to
            // build a copy of the whole element, which that rule later uses as its context node.
            if (capture != null && ((AccumulatorRule) capture.getAction()).isCapturing()) {
                SequenceCollector collector = new SequenceCollector(getPipelineConfiguration());
                ComplexContentOutputter cco = new ComplexContentOutputter(collector);
                ItemFeed feed = new DecomposingFeed(cco, context);
                Trigger snapshotWatch = SnapshotFeed.getWatch(feed, AnchorPattern.getInstance(), watchManager, context);
                ((SnapshotFeed) snapshotWatch.getAction()).setCopyAccumulators(false);
                watchManager.addWatch(snapshotWatch, true);
                captureStack.push(cco);
            }
        }
        int depth = nodeStack.size();
        // Stored at nodeStack.size() - 1; for example, with three nodes on the stack the value
        // goes to index 2.
        setAtDepth(preDescentStack, depth - 1, value);
        return null;
    }

    /**
     * Errors travel as ordinary Sequence values, identified by the wrapped object's type.
     */
    private static boolean valueIsException(Sequence value) {
        return value instanceof AnyExternalObject && ((AnyExternalObject) value).getWrappedObject()
                instanceof XPathException;
    }

    private static void detectErrorValue(Sequence value) throws XPathException {
        if (valueIsException(value)) {
            throw (XPathException) ((AnyExternalObject) value).getWrappedObject();
        }
    }

    /**
     * Computes the next value by evaluating the rule's new-value expression in a fresh context,
     * with the node as focus and the previous value in local slot 0. An error value already
     * present is returned without evaluation, and a new error is returned wrapped rather than
     * thrown.
     */
    private Sequence applyRule(FleetingNode node, Rule rule) throws XPathException {
        if (valueIsException(currentValue)) {
            return currentValue;
        }
        AccumulatorRule target = (AccumulatorRule)rule.getAction();
        Expression delta = target.getNewValueExpression();
        XPathContextMajor newContext = context.newCleanContext();
        Controller controller = newContext.getController();
        assert controller != null;

        NodeInfo targetNode = node;
        if (node.getNodeKind() == Type.ELEMENT && target.isPostDescent() && target.isCapturing()) {
            // Pops the outputter pushed for this element at its start, so capturing starts and
            // ends must pair up.
            ComplexContentOutputter cco = captureStack.pop();
            SequenceCollector collector = (SequenceCollector) cco.getReceiver();
            // The first collected item is the snapshot copy, and it replaces the streamed node as
            // focus.
            targetNode = (NodeInfo) collector.getFirstItem();
        }
        ManualIterator initialNode = new ManualIterator(targetNode);
        newContext.setCurrentIterator(initialNode);
        newContext.openStackFrame(target.getStackFrameMap());
        newContext.setLocalVariable(0, currentValue);
        newContext.setCurrentComponent(accumulator.getDeclaringComponent());

        // temporary output state for evaluating an accumulator rule
        newContext.setTemporaryOutputState(130);
        try {
            return ExpressionTool.eagerEvaluate(delta, newContext);
        } catch (XPathException e) {
            return new ObjectValue<>(e);
        }
    }


    /**
     * Pushes when depth is at or past the top, otherwise overwrites; for example, with size 2,
     * depth 2 pushes and makes size 3, while depth 1 replaces entry 1.
     */
    private static void setAtDepth(IndexedStack<Sequence> stack, int depth, Sequence value) {
        if (depth >= stack.size()) {
            stack.push(value);
        } else {
            stack.set(depth, value);
        }
    }

    /**
     * Lets a caller ask whether a rule of the given phase is being evaluated at this moment.
     */
    public boolean isBeingComputed(AccumulatorFn.Phase phase) {
        return beingComputed == phase;
    }

    @Override
    public void processItem(Item item) throws XPathException {
        FleetingNode node = (FleetingNode) item;
        // Attributes are skipped entirely and never change the value.
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            return;
        }
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(item);
        iter.incrementPosition();
        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr==lastPredescentNode.getNodeNumber()) {
            return;
        } else {
            lastPredescentNode = node;
        }
        // process pre-descent and post-descent rules together
        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(
                        accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": "
                                + Err.depictSequence(currentValue));
            }
        }
        int depth = nodeStack.size();
        // The leaf is recorded at nodeStack.size(), one level below the index its parent's start
        // used.
        setAtDepth(preDescentStack, depth, currentValue);

        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(
                        accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": "
                                + Err.depictSequence(currentValue));
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        FleetingNode node = nodeStack.peek();
        int nodeNr = node.getNodeNumber();
        if (lastPostdescentNode != null && nodeNr==lastPostdescentNode.getNodeNumber()) {
            return;
        } else {
            lastPostdescentNode = node;
        }
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(
                        accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": "
                                + Err.depictSequence(currentValue));
            }
        }
    }

    public void close() throws XPathException {

    }

    public Sequence getPreDescentValue(FleetingNode node) throws XPathException {
        // If the node's start has not been processed yet, it is processed now to force evaluation;
        // node numbers grow in document order, so a larger number means a later node.
        if (lastPredescentNode == null || node.getNodeNumber() > lastPredescentNode.getNodeNumber()) {
            // we haven't yet seen the start tag for this node
            if (node instanceof FleetingParentNode) {
                startSelectedParentNode((FleetingParentNode)node, Loc.NONE);
            } else {
                processItem(node);
            }
        }
        // A failed running value is thrown here even if the entry at this depth is valid.
        detectErrorValue(currentValue);
        Sequence value = preDescentStack.get(node.getDepth());
        detectErrorValue(value);
        return value;
    }

    /**
     * Reads the stored entry directly, without forcing any evaluation of the node.
     */
    public Sequence getPreDescentValueAtDepth(int depth) throws XPathException {
        Sequence value = preDescentStack.get(depth);
        detectErrorValue(value);
        return value;
    }

    public Sequence getPostDescentValue(FleetingNode node) throws XPathException {
        // A null node means the node at the top of nodeStack.
        if (node == null) {
            node = nodeStack.peek();
        }
        if (lastPostdescentNode == null || node.getNodeNumber() > lastPostdescentNode.getNodeNumber()) {
            // we haven't yet got the end tag for this node
            if (node instanceof FleetingParentNode) {
                // Forcing the post-descent phase for a parent node always ends the top of
                // nodeStack, not the given node.
                endSelectedParentNode(Loc.NONE);
            } else {
                processItem(node);
            }
        }
        // Returns the running value, which after the forced step is the value just after this
        // node.
        Sequence value = currentValue;
        detectErrorValue(value);
        return value;
    }

}

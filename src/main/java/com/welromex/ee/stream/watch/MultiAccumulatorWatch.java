/*
 * Fans every streamed node event out to a set of accumulator watches that share one stack of open
 * parent nodes. The selection pattern matches any node, and open hands each watch the terminator
 * and this same stack. Start events push the node before forwarding, and end events forward before
 * popping, so each watch sees the current parent on top throughout.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Map;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class MultiAccumulatorWatch extends PatternWatch {

    /**
     * Shared by reference with each AccumulatorWatch through open, so the pushes and pops here
     * must stay balanced.
     */
    private Stack<FleetingNode> nodeStack = new Stack<FleetingNode>();
    private Map<Accumulator, AccumulatorWatch> accumulatorMap;

    public MultiAccumulatorWatch(Map<Accumulator, AccumulatorWatch> accumulatorMap) {
        this.accumulatorMap = accumulatorMap;
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorMap() {
        return accumulatorMap;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.open(terminator);
            watch.setNodeStack(nodeStack);
        }
    }

    public void setWatchManager(WatchManager watchManager) {
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        nodeStack.push(node);
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.startSelectedParentNode(node, location);
        }
        return null;
    }

    public void processItem(Item<?> item) throws XPathException {
        FleetingNode family = (FleetingNode) item;
        // Attribute items return at once, so none of the accumulator watches is called for
        // attributes.
        if (family.getNodeKind() == Type.ATTRIBUTE) {
            return;
        }
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.processItem(family);
        }

    }

    public void endSelectedParentNode(Location location) throws XPathException {
        for (AccumulatorWatch watch : accumulatorMap.values()) {
            watch.endSelectedParentNode(location);
        }
        // The pop comes after forwarding, so watch end handlers still find the closing node on
        // top.
        nodeStack.pop();
    }

    @Override
    public void close() throws XPathException {
    }

}

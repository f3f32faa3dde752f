/*
 * Wraps a FocusTrackingIterator so that each overridden member except supportsGetLength runs
 * synchronized on this instance. Threads sharing one focus therefore see next, current, position
 * and getLength change together rather than interleaved.
 */
package com.welromex.ee.parallel;

import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.nodetest.NodeTest;

public class MultithreadedFocusTrackingIterator extends FocusTrackingIterator {

    /**
     * Create a FocusTrackingIterator over a base SequenceIterator
     *
     * @param base the base iterator: the one that returns the items making up the sequence
     */

    public MultithreadedFocusTrackingIterator(SequenceIterator base) {
        super(base);
    }

    @Override
    public synchronized SequenceIterator getUnderlyingIterator() {
        return super.getUnderlyingIterator();
    }

    @Override
    public synchronized Item next() {
        return super.next();
    }

    @Override
    public synchronized Item current() {
        return super.current();
    }

    @Override
    public synchronized int position() {
        return super.position();
    }

    /**
     * Reports true whatever the base iterator supports, so callers may call getLength, which
     * delegates to the superclass under the lock.
     */
    @Override
    public boolean supportsGetLength() {
        return true;
    }

    @Override
    public synchronized int getLength() {
        return super.getLength();
    }

    @Override
    public synchronized boolean hasNext() {
        return super.hasNext();
    }

    /**
     * Builds the value by pulling items through this iterator's own synchronized methods while the
     * lock is held. Java monitors are reentrant, so those nested calls do not block, and other
     * threads cannot read in between.
     */
    @Override
    public synchronized GroundedValue materialize() {
        return SequenceTool.toGroundedValue(this);
    }

    @Override
    public synchronized GroundedValue getResidue() {
        return super.getResidue();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int max) {
        return super.getSiblingPosition(node, nodeTest, max);
    }
}

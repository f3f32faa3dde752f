package com.welromex.ee.stream;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * A snapshot of the state of a group iterator: the current group and its grouping key, fixed at
 * the moment the snapshot was taken. It serves a task that runs on another thread while the
 * original iterator moves on.
 */
public class ManualGroupIterator implements GroupIterator {

    private final AtomicSequence groupingKey;
    private final GroundedValue group;

    /**
     * Take a snapshot of a group iterator
     *
     * @param base the group iterator, positioned on a group
     * @throws XPathException if reading the current group fails
     */
    public ManualGroupIterator(GroupIterator base) throws XPathException {
        this.groupingKey = base.getCurrentGroupingKey();
        this.group = SequenceTool.toGroundedValue(base.iterateCurrentGroup());
    }

    @Override
    public AtomicSequence getCurrentGroupingKey() {
        return groupingKey;
    }

    @Override
    public SequenceIterator iterateCurrentGroup() {
        return group.iterate();
    }

    /**
     * A snapshot does not change, so it is its own snapshot
     */
    @Override
    public ManualGroupIterator getSnapShot(XPathContext context) {
        return this;
    }
}

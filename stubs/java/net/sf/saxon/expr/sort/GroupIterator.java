// Stand-in for the engine class GroupIterator: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public interface GroupIterator {

    AtomicSequence getCurrentGroupingKey();

    SequenceIterator iterateCurrentGroup() throws XPathException;

    <G extends GroupIterator> G getSnapShot(XPathContext context) throws XPathException;
}

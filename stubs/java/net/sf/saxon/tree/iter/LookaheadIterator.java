// Stand-in for the engine class LookaheadIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;

public interface LookaheadIterator extends SequenceIterator {

    boolean supportsHasNext();

    boolean hasNext();
}

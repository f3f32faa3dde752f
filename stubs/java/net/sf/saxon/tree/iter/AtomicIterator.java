// Stand-in for the engine class AtomicIterator: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicIterator extends SequenceIterator {

    @Override
    AtomicValue next();
}

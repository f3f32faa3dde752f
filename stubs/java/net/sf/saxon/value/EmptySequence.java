// Stand-in for the engine class EmptySequence: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public final class EmptySequence implements GroundedValue {

    public static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return INSTANCE;
    }

    @Override
    public Item head() {
        return null;
    }

    @Override
    public SequenceIterator iterate() {
        return () -> null;
    }
}

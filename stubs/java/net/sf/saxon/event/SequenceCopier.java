// Stand-in for the engine class SequenceCopier: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class SequenceCopier {

    public static void copySequence(SequenceIterator in, Receiver out) throws XPathException {
    }
}

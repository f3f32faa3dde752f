// Stand-in for the engine class FocusIterator: only what this project calls.
package net.sf.saxon.om;

public interface FocusIterator extends SequenceIterator {

    Item current();

    int position();

    int getLength();
}

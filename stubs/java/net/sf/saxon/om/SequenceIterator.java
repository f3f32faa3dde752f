// Stand-in for the engine class SequenceIterator: only what this project calls.
package net.sf.saxon.om;

public interface SequenceIterator {

    Item next();

    default void close() {
    }

    default void discharge() {
        close();
    }
}

// Stand-in for the engine class Sequence: only what this project calls.
package net.sf.saxon.om;

public interface Sequence<T extends Item<?>> {

    Item head();

    SequenceIterator iterate();
}

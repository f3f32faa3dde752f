// Stand-in for the engine class IntIterator: only what this project calls.
package net.sf.saxon.z;

public interface IntIterator {

    boolean hasNext();

    int next();
}

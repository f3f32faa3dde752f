// Stand-in for the engine class IntSet: only what this project calls.
package net.sf.saxon.z;

public interface IntSet {

    boolean contains(int value);
}

// Stand-in for the engine class LastPositionFinder: only what this project calls.
package net.sf.saxon.expr;

public interface LastPositionFinder {

    boolean supportsGetLength();

    int getLength();
}

// Stand-in for the engine class AtomicSortComparer: only what this project calls.
package net.sf.saxon.expr.sort;

public class AtomicSortComparer {

    public static final AtomicMatchKey COLLATION_KEY_NaN = new AtomicMatchKey() {
    };
}

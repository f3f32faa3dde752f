// Stand-in for the engine class NumericComparer11: only what this project calls.
package net.sf.saxon.expr.sort;

public class NumericComparer11 extends NumericComparer {

    private static final NumericComparer11 INSTANCE = new NumericComparer11();

    public static NumericComparer11 getInstance() {
        return INSTANCE;
    }
}

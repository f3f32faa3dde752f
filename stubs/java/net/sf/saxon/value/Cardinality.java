// Stand-in for the engine class Cardinality: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;

public final class Cardinality {
    private Cardinality() {
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    public static int union(int c1, int c2) {
        return c1 | c2;
    }

    public static int sum(int c1, int c2) {
        boolean zero1 = allowsZero(c1), zero2 = allowsZero(c2);
        boolean one1 = (c1 & StaticProperty.ALLOWS_ONE) != 0, one2 = (c2 & StaticProperty.ALLOWS_ONE) != 0;
        int result = 0;
        if (zero1 && zero2) {
            result |= StaticProperty.ALLOWS_ZERO;
        }
        if ((zero1 && one2) || (one1 && zero2)) {
            result |= StaticProperty.ALLOWS_ONE;
        }
        if ((one1 && one2) || (allowsMany(c1) && c2 != 0) || (allowsMany(c2) && c1 != 0)) {
            result |= StaticProperty.ALLOWS_MANY;
        }
        return result;
    }

    public static int multiply(int c1, int c2) {
        boolean one1 = (c1 & StaticProperty.ALLOWS_ONE) != 0, one2 = (c2 & StaticProperty.ALLOWS_ONE) != 0;
        int result = 0;
        if (allowsZero(c1) || allowsZero(c2)) {
            result |= StaticProperty.ALLOWS_ZERO;
        }
        if (one1 && one2) {
            result |= StaticProperty.ALLOWS_ONE;
        }
        if ((allowsMany(c1) && (one2 || allowsMany(c2))) || (allowsMany(c2) && one1)) {
            result |= StaticProperty.ALLOWS_MANY;
        }
        return result;
    }
}

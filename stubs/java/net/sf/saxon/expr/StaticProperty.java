// Stand-in for the engine class StaticProperty: only what this project calls.
package net.sf.saxon.expr;

public abstract class StaticProperty {

    public static final int ALLOWS_ZERO = 1 << 13;

    public static final int ALLOWS_ONE = 1 << 14;

    public static final int ALLOWS_MANY = 1 << 15;

    public static final int EXACTLY_ONE = ALLOWS_ONE;

    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;

    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    public static final int EMPTY = ALLOWS_ZERO;

    public static final int DEPENDS_ON_FOCUS = 0x1e;
}

// Stand-in for the engine class Expression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

public abstract class Expression {

    public static final IntegerValue MAX_SEQUENCE_LENGTH = new Int64Value(Integer.MAX_VALUE);
}

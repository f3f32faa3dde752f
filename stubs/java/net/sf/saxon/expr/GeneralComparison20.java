// Stand-in for the engine class GeneralComparison20: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.OperatorSymbol;

public class GeneralComparison20 extends GeneralComparison {

    public GeneralComparison20(Expression p0, OperatorSymbol op, Expression p1) {
        super(p0, op, p1);
    }
}

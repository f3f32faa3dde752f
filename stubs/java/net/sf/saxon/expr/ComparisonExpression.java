// Stand-in for the engine class ComparisonExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.StringCollator;

public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    AtomicComparer getAtomicComparer();

    StringCollator getStringCollator();

    OperatorSymbol getSingletonOperator();

    boolean convertsUntypedToOther();
}

// Stand-in for the engine class VennExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.OperatorSymbol;

public class VennExpression extends Expression {

    private final Operand lhs;
    private final OperatorSymbol operator;
    private final Operand rhs;

    public VennExpression(Expression p1, OperatorSymbol operator, Expression p2) {
        this.lhs = new Operand(this, p1, OperandRole.SAME_FOCUS_ACTION);
        this.operator = operator;
        this.rhs = new Operand(this, p2, OperandRole.SAME_FOCUS_ACTION);
    }

    public OperatorSymbol getOperator() {
        return operator;
    }

    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(lhs, rhs);
    }
}

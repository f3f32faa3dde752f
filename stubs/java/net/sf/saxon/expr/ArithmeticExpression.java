// Stand-in for the engine class ArithmeticExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.OperatorSymbol;

public class ArithmeticExpression extends Expression {

    private final Operand lhs;
    private final Operand rhs;
    private final OperatorSymbol operator;

    public ArithmeticExpression(Expression p0, OperatorSymbol operator, Expression p1) {
        lhs = new Operand(this, p0, OperandRole.SINGLE_ATOMIC);
        rhs = new Operand(this, p1, OperandRole.SINGLE_ATOMIC);
        this.operator = operator;
    }

    public OperatorSymbol getOperator() {
        return operator;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(lhs, rhs);
    }
}

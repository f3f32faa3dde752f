// Stand-in for the engine class FirstItemExpression: only what this project calls.
package net.sf.saxon.expr;

public class FirstItemExpression extends Expression {

    private final Operand base;

    private FirstItemExpression(Expression base) {
        this.base = new Operand(this, base, OperandRole.INSPECT);
    }

    public static Expression makeFirstItemExpression(Expression base) {
        return new FirstItemExpression(base);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(base);
    }
}

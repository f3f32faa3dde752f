// Stand-in for the engine class LookupExpression: only what this project calls.
package net.sf.saxon.expr;

public class LookupExpression extends Expression {

    private final Operand base;
    private final Operand key;

    public LookupExpression(Expression base, Expression key) {
        this.base = new Operand(this, base, OperandRole.INSPECT);
        this.key = new Operand(this, key, OperandRole.ATOMIC_SEQUENCE);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(base, key);
    }
}

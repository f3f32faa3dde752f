// Stand-in for the engine class OperandArray: only what this project calls.
package net.sf.saxon.expr;

public class OperandArray {

    private final Operand[] operands;

    public OperandArray(Expression parent, Expression[] arguments) {
        operands = new Operand[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            operands[i] = new Operand(parent, arguments[i], OperandRole.NAVIGATE);
        }
    }

    public Operand getOperand(int n) {
        return operands[n];
    }

    public Operand[] copy() {
        return operands.clone();
    }
}

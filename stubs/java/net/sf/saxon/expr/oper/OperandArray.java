// Stand-in for the engine class OperandArray: only what this project calls.
package net.sf.saxon.expr.oper;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

public class OperandArray implements Iterable<Operand> {

    private final Operand[] operands;

    public OperandArray(Expression parent, Expression[] arguments) {
        operands = new Operand[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            operands[i] = new Operand(parent, arguments[i], OperandRole.INSPECT);
        }
    }

    public Operand getOperand(int n) {
        return operands[n];
    }

    public int getNumberOfOperands() {
        return operands.length;
    }

    public Operand[] copy() {
        return operands.clone();
    }

    @Override
    public Iterator<Operand> iterator() {
        return Arrays.asList(operands).iterator();
    }
}

// Stand-in for the engine class Block: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.List;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

/**
 * makeBlock returns an empty-sequence literal for no children and the lone child itself for one.
 */
public class Block extends Expression {

    private final Operand[] operanda;

    public Block(Expression[] children) {
        operanda = new Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            operanda[i] = new Operand(this, children[i], OperandRole.SAME_FOCUS_ACTION);
        }
    }

    public static Expression makeBlock(List<Expression> list) {
        if (list.isEmpty()) {
            return Literal.makeEmptySequence();
        }
        return list.size() == 1 ? list.get(0) : new Block(list.toArray(new Expression[0]));
    }

    public Operand[] getOperanda() {
        return operanda;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(operanda);
    }
}

// Stand-in for the engine class ForEach: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

public class ForEach extends Expression {

    private final Operand selectOp;
    private final Operand actionOp;

    public ForEach(Expression select, Expression action) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        // Marked INSPECT here, whereas Saxon gives the action a focus-controlled role.
        actionOp = new Operand(this, action, OperandRole.INSPECT);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(selectOp, actionOp);
    }
}

// Stand-in for the engine class WithParam: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

public class WithParam {

    private final Expression select;

    public WithParam(Expression select) {
        this.select = select;
    }

    public static void gatherOperands(Expression parent, WithParam[] params, List<Operand> list) {
        for (WithParam param : params) {
            list.add(new Operand(parent, param.select, OperandRole.NAVIGATE));
        }
    }
}

// Stand-in for the engine class SystemFunctionCall: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final OperandArray operanda;

    public SystemFunctionCall(SystemFunction target, Expression[] arguments) {
        this.target = target;
        this.operanda = new OperandArray(this, arguments);
    }

    @Override
    public Iterable<Operand> operands() {
        return operanda;
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public Expression getArg(int n) {
        return operanda.getOperand(n).getChildExpression();
    }

    @Override
    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        target.setRetainedStaticContext(rsc);
    }

    public OperandArray getOperanda() {
        return operanda;
    }

    public int getArity() {
        return operanda.getNumberOfOperands();
    }

    @Override
    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }
}

// Stand-in for the engine class SystemFunctionCall: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final Expression[] arguments;

    public SystemFunctionCall(SystemFunction target, Expression[] arguments) {
        this.target = target;
        this.arguments = arguments;
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public Expression getArg(int n) {
        return arguments[n];
    }

    @Override
    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        target.setRetainedStaticContext(rsc);
    }

    public OperandArray getOperanda() {
        return new OperandArray(this, arguments);
    }

    public int getArity() {
        return arguments.length;
    }

    @Override
    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }
}

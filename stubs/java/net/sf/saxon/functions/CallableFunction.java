// Stand-in for the engine class CallableFunction: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

public class CallableFunction extends AbstractFunction {

    private final Callable callable;
    private final FunctionItemType type;

    public CallableFunction(Callable callable, FunctionItemType type) {
        this.callable = callable;
        this.type = type;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return callable.call(context, arguments);
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return type;
    }

    @Override
    public int getArity() {
        return type.getArgumentTypes().length;
    }

    @Override
    public String getDescription() {
        return "callable function";
    }
}

// Stand-in for the engine class SystemFunction: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.IntegerValue;

public abstract class SystemFunction extends AbstractFunction {

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public String getStreamerName() {
        return null;
    }

    public IntegerValue[] getIntegerBounds() {
        return null;
    }

    public static Sequence dynamicCall(Function f, XPathContext context, Sequence[] args) throws XPathException {
        return f.call(context, args);
    }

    private BuiltInFunctionSet.Entry details;
    private int arity;
    private RetainedStaticContext retainedStaticContext;

    public BuiltInFunctionSet.Entry getDetails() {
        return details;
    }

    public void setDetails(BuiltInFunctionSet.Entry details) {
        this.details = details;
    }

    public void setArity(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        retainedStaticContext = rsc;
    }

    public Expression makeFunctionCall(Expression... arguments) {
        return new SystemFunctionCall(this, arguments);
    }

    /**
     * This stub always returns null, whereas the engine's SystemFunction builds the function item
     * type from the registered entry's argument and result types.
     */
    @Override
    public FunctionItemType getFunctionItemType() {
        return null;
    }

    /**
     * This stub gives the Java class name, while the engine describes a system function by its
     * XPath function name.
     */
    @Override
    public String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * This stub always throws, whereas the engine looks the name up in its core function library
     * and returns a call expression for it.
     */
    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        throw new IllegalStateException("Calls on fn:" + name + " are made by the host engine's function library");
    }
}

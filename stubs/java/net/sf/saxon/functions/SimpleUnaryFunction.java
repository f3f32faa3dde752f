// Stand-in for the engine class SimpleUnaryFunction: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class SimpleUnaryFunction extends AbstractFunction {

    public interface Lambda {
        Sequence call(Sequence arg) throws XPathException;
    }

    private final Lambda lambda;
    private final SequenceType argumentType;
    private final SequenceType resultType;

    public SimpleUnaryFunction(Lambda lambda, SequenceType argumentType, SequenceType resultType) {
        this.lambda = lambda;
        this.argumentType = argumentType;
        this.resultType = resultType;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return lambda.call(arguments[0]);
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return null;
    }

    @Override
    public int getArity() {
        return 1;
    }

    @Override
    public String getDescription() {
        return "unary function";
    }
}

// Stand-in for the engine class UserFunctionCall: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class UserFunctionCall extends Expression {

    private OperandArray operanda = new OperandArray(this, new Expression[0]);
    private StructuredQName functionName;
    private UserFunction function;

    public void setArguments(Expression[] arguments) {
        operanda = new OperandArray(this, arguments);
    }

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    public void setFunction(UserFunction function) {
        this.function = function;
    }

    public UserFunction getFunction() {
        return function;
    }

    @Override
    public Iterable<Operand> operands() {
        return operanda;
    }

    public OperandArray getOperanda() {
        return operanda;
    }

    public Expression getArg(int n) {
        return operanda.getOperand(n).getChildExpression();
    }

    public int getArity() {
        return operanda.getNumberOfOperands();
    }

    /**
     * Ignores the context and returns the function's own declaring component, where Saxon resolves
     * the target through the calling component's bindings.
     */
    public Component getTargetComponent(XPathContext context) {
        return function.getDeclaringComponent();
    }

    /**
     * Empty body, so no per-argument evaluation mode is chosen, unlike Saxon.
     */
    public void allocateArgumentEvaluators() {
    }

    /**
     * Every argument is evaluated eagerly; when streamed is true, slot 0 is left null.
     */
    public Sequence[] evaluateArguments(XPathContext context, boolean streamed) throws XPathException {
        Sequence[] args = new Sequence[getArity()];
        for (int i = streamed ? 1 : 0; i < args.length; i++) {
            args[i] = ExpressionTool.eagerEvaluate(getArg(i), context);
        }
        return args;
    }
}

// Stand-in for the engine class UserFunction: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class UserFunction extends AbstractFunction {

    private StructuredQName functionName;
    private Component declaringComponent;
    private SequenceType resultType;
    private UserFunctionParameter[] parameterDefinitions = new UserFunctionParameter[0];

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    @Override
    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setDeclaringComponent(Component component) {
        declaringComponent = component;
    }

    public void setResultType(SequenceType type) {
        resultType = type;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public void setParameterDefinitions(UserFunctionParameter[] params) {
        parameterDefinitions = params;
    }

    public void setStackFrameMap(SlotManager map) {
        stackFrameMap = map;
    }

    @Override
    public int getArity() {
        return parameterDefinitions.length;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new XPathException("User-defined functions are evaluated by the host engine");
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return null;
    }

    @Override
    public String getDescription() {
        return functionName == null ? "anonymous function" : functionName.getDisplayName();
    }

    private Expression body;
    private SlotManager stackFrameMap;

    public Expression getBody() {
        return body;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }
}

// Stand-in for the engine class UserFunctionCall: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;

public class UserFunctionCall extends Expression {

    private Expression[] arguments = new Expression[0];
    private StructuredQName functionName;

    public void setArguments(Expression[] arguments) {
        this.arguments = arguments;
    }

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }
}

// Stand-in for the engine class ContextItemExpression: only what this project calls.
package net.sf.saxon.expr;

public class ContextItemExpression extends Expression {

    @Override
    public String getExpressionName() {
        return "dot";
    }
}

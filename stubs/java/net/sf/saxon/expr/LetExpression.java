// Stand-in for the engine class LetExpression: only what this project calls.
package net.sf.saxon.expr;

public class LetExpression extends Assignation {

    @Override
    public String getExpressionName() {
        return "let";
    }
}

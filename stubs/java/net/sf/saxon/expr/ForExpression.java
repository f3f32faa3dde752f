// Stand-in for the engine class ForExpression: only what this project calls.
package net.sf.saxon.expr;

public class ForExpression extends Assignation {

    @Override
    public String getExpressionName() {
        return "for";
    }
}

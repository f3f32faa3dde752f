// Stand-in for the engine class QuantifiedExpression: only what this project calls.
package net.sf.saxon.expr;

public class QuantifiedExpression extends Assignation {

    public enum Qualifier {
        SOME, EVERY
    }

    private Qualifier operator = Qualifier.SOME;

    public void setOperator(Qualifier operator) {
        this.operator = operator;
    }

    public Qualifier getOperator() {
        return operator;
    }

    @Override
    public String getExpressionName() {
        return operator == Qualifier.EVERY ? "every" : "some";
    }
}

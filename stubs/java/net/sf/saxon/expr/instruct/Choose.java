// Stand-in for the engine class Choose: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class Choose extends Expression {

    private final Expression[] conditions;
    private final Expression[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = conditions;
        this.actions = actions;
    }

    public Expression[] getConditions() {
        return conditions;
    }

    public Expression[] getActions() {
        return actions;
    }
}

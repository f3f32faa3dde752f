// Stand-in for the engine class While: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class While extends Expression {

    private final Expression test;
    private final Expression action;

    public While(Expression test, Expression action) {
        this.test = test;
        this.action = action;
    }
}

// Stand-in for the engine class LookupAllExpression: only what this project calls.
package net.sf.saxon.expr;

public class LookupAllExpression extends Expression {

    private final Expression base;

    public LookupAllExpression(Expression base) {
        this.base = base;
    }
}

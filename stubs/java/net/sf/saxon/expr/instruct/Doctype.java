// Stand-in for the engine class Doctype: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class Doctype extends Expression {

    private final Expression content;

    public Doctype(Expression content) {
        this.content = content;
    }
}

// Stand-in for the engine class ValueOf: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class ValueOf extends Expression {

    private final Expression select;
    private final boolean disableOutputEscaping;
    private final boolean noNodeIfEmpty;

    public ValueOf(Expression select, boolean disableOutputEscaping, boolean noNodeIfEmpty) {
        this.select = select;
        this.disableOutputEscaping = disableOutputEscaping;
        this.noNodeIfEmpty = noNodeIfEmpty;
    }
}

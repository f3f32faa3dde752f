// Stand-in for the engine class Assign: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StructuredQName;

public class Assign extends Expression {

    private final StructuredQName variableName;
    private final Expression select;

    public Assign(StructuredQName variableName, Expression select) {
        this.variableName = variableName;
        this.select = select;
    }
}

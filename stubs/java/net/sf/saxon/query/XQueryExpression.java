// Stand-in for the engine class XQueryExpression: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

public class XQueryExpression {

    protected Expression expression;
    protected final QueryModule mainModule;
    private final boolean streaming;

    public XQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        this.expression = exp;
        this.mainModule = mainModule;
        this.streaming = streaming;
    }
}

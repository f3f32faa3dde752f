// Stand-in for the engine class XPathEvaluator: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;

public class XPathEvaluator {

    private IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        staticContext = new IndependentContext(config);
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    /**
     * Always throws here, unlike Saxon, which parses and compiles the expression.
     */
    public XPathExpression createExpression(String expression) throws XPathException {
        throw new XPathException("XPath expressions are compiled by the host engine");
    }

    public void setStaticContext(IndependentContext context) {
        staticContext = context;
    }

    protected Expression postProcess(Expression exp, ExpressionVisitor visitor, ContextItemStaticInfo cit) throws XPathException {
        return exp;
    }
}

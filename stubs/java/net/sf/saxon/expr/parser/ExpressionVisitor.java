// Stand-in for the engine class ExpressionVisitor: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.Configuration;

public class ExpressionVisitor {

    private final Configuration configuration;

    public ExpressionVisitor(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private StaticContext staticContext;

    public void setStaticContext(StaticContext staticContext) {
        this.staticContext = staticContext;
    }
}

// Stand-in for the engine class ExpressionVisitor: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.Configuration;
import net.sf.saxon.type.Schema;

public class ExpressionVisitor {

    private final Configuration configuration;

    public ExpressionVisitor(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private StaticContext staticContext;
    private Schema schemaForTypeChecking;

    public void setSchemaForTypeChecking(Schema schema) {
        schemaForTypeChecking = schema;
    }

    public void setStaticContext(StaticContext staticContext) {
        this.staticContext = staticContext;
    }

    public static ExpressionVisitor make(StaticContext env) {
        ExpressionVisitor visitor = new ExpressionVisitor(env.getConfiguration());
        visitor.setStaticContext(env);
        return visitor;
    }

    /**
     * The flag is only stored and this stub offers no getter for it. The engine visitor exposes it
     * through isOptimizeForStreaming.
     */
    private boolean optimizeForStreaming;

    public void setOptimizeForStreaming(boolean optimize) {
        optimizeForStreaming = optimize;
    }
}

// Stand-in for the engine class Optimizer: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

public class Optimizer {

    private final Configuration config;
    private OptimizerOptions options;

    public Optimizer(Configuration config) {
        this.config = config;
    }

    public void setOptimizerOptions(OptimizerOptions options) {
        this.options = options;
    }

    public OptimizerOptions getOptimizerOptions() {
        return options;
    }
}

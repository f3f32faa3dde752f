// Stand-in for the engine class OptimizerOptions: only what this project calls.
package net.sf.saxon.expr.parser;

public class OptimizerOptions {

    public static final OptimizerOptions FULL_EE_OPTIMIZATION = new OptimizerOptions(0x7fffffff);

    private final int options;

    public OptimizerOptions(int options) {
        this.options = options;
    }

    public int getOptions() {
        return options;
    }

    public boolean isSet(int option) {
        return (options & option) != 0;
    }

    public OptimizerOptions intersect(OptimizerOptions other) {
        return new OptimizerOptions(options & other.options);
    }
}

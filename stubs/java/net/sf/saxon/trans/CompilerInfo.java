// Stand-in for the engine class CompilerInfo: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.type.Schema;
import net.sf.saxon.expr.parser.CodeInjector;

public class CompilerInfo {

    private OptimizerOptions optimizerOptions;

    public void setOptimizerOptions(OptimizerOptions options) {
        optimizerOptions = options;
    }

    private final Map<String, Schema> preLoadedSchemata = new HashMap<>();

    public Map<String, Schema> getPreLoadedSchemata() {
        return preLoadedSchemata;
    }

    public Schema getPreLoadedSchema(String role) {
        return preLoadedSchemata.get(role);
    }

    /**
     * Always null, as this stub has no setter; Saxon returns the injector that was set.
     */
    private CodeInjector codeInjector;

    public CodeInjector getCodeInjector() {
        return codeInjector;
    }
}

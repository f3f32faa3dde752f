// Stand-in for the engine class StylesheetPackage: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.accum.AccumulatorRegistry;

public class StylesheetPackage extends PackageData {

    private final Configuration config;

    public StylesheetPackage(Configuration config) {
        this.config = config;
    }

    private AccumulatorRegistry accumulatorRegistry;

    public AccumulatorRegistry getAccumulatorRegistry() {
        if (accumulatorRegistry == null) {
            accumulatorRegistry = config.makeAccumulatorRegistry();
        }
        return accumulatorRegistry;
    }

    private final FunctionLibraryList functionLibrary = new FunctionLibraryList();

    public FunctionLibraryList getFunctionLibrary() {
        return functionLibrary;
    }
}

// Stand-in for the engine class Compilation: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.expr.PackageData;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.Configuration;

public class Compilation {

    private PackageData packageData;

    public PackageData getPackageData() {
        return packageData;
    }

    private final CompilerInfo compilerInfo = new CompilerInfo();

    public CompilerInfo getCompilerInfo() {
        return compilerInfo;
    }

    private PrincipalStylesheetModule principalStylesheetModule;

    /**
     * No code in this stub sets packageData, so this gives null, while Saxon's Compilation returns
     * the configuration it works under.
     */
    public Configuration getConfiguration() {
        return packageData == null ? null : packageData.getConfiguration();
    }

    public PrincipalStylesheetModule getPrincipalStylesheetModule() {
        return principalStylesheetModule;
    }
}

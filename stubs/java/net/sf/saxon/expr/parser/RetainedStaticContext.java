// Stand-in for the engine class RetainedStaticContext: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.PackageData;

public class RetainedStaticContext {

    private PackageData packageData;

    public PackageData getPackageData() {
        return packageData;
    }
}

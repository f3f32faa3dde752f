// Stand-in for the engine class Executable: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.PackageData;

public class Executable {
    private boolean schemaAware;

    public void setSchemaAware(boolean aware) {
        schemaAware = aware;
    }

    private PackageData topLevelPackage;

    public void setTopLevelPackage(PackageData pack) {
        topLevelPackage = pack;
    }

    private boolean createsSecondaryResult;

    public boolean createsSecondaryResult() {
        return createsSecondaryResult;
    }
}

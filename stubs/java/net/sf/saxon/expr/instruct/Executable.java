// Stand-in for the engine class Executable: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;

/**
 * No setters exist for secondary results or the global context requirement, so these stay false
 * and null.
 */
public class Executable {

    private final Configuration config;

    public Executable() {
        this(null);
    }

    public Executable(Configuration config) {
        this.config = config;
    }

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

    public Configuration getConfiguration() {
        return config;
    }

    private GlobalContextRequirement globalContextRequirement;

    public GlobalContextRequirement getGlobalContextRequirement() {
        return globalContextRequirement;
    }
}

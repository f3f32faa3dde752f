// Stand-in for the engine class PackageVersion: only what this project calls.
package net.sf.saxon.trans.packages;

public class PackageVersion {

    private final String version;

    public PackageVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}

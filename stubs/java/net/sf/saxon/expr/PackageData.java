// Stand-in for the engine class PackageData: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.s9api.HostLanguage;

public class PackageData {

    private HostLanguage hostLanguage;
    private int hostLanguageVersion;

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public int getHostLanguageVersion() {
        return hostLanguageVersion;
    }
}

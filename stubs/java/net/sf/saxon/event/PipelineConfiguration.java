// Stand-in for the engine class PipelineConfiguration: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.s9api.HostLanguage;

public class PipelineConfiguration {

    private HostLanguage hostLanguage;
    private int hostLanguageVersion;

    public void setHostLanguage(HostLanguage language, int version) {
        hostLanguage = language;
        hostLanguageVersion = version;
    }
}

// Stand-in for the engine class InvalidityReportGenerator: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;

public abstract class InvalidityReportGenerator implements InvalidityHandler {
    public static final NamespaceUri REPORT_NS = NamespaceUri.of("http://welromex.com/ns/validation-report");

    private String xsdVersion;

    public InvalidityReportGenerator(Configuration config) {
    }

    public void setXsdVersion(String version) {
        xsdVersion = version;
    }
}

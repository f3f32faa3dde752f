// Stand-in for the engine class Processor: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.lib.Feature;
import net.sf.saxon.Configuration;

public class Processor {

    private final Configuration config;

    public Processor(boolean licensedEdition) {
        config = licensedEdition ? Configuration.newLicensedConfiguration() : new Configuration();
        config.setProcessor(this);
    }

    public Configuration getUnderlyingConfiguration() {
        return config;
    }

    public DocumentBuilder newDocumentBuilder() {
        return new DocumentBuilder(config);
    }

    public <T> T getConfigurationProperty(Feature<T> feature) {
        return config.getConfigurationProperty(feature);
    }
}

// Stand-in for the engine class Processor: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;

public class Processor {

    private final Configuration config;

    public Processor(boolean licensedEdition) {
        config = new Configuration();
        config.setProcessor(this);
    }

    public Configuration getUnderlyingConfiguration() {
        return config;
    }

    public DocumentBuilder newDocumentBuilder() {
        return new DocumentBuilder(config);
    }
}

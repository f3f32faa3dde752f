// Stand-in for the engine class Processor: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.lib.Feature;
import net.sf.saxon.Configuration;

public class Processor {

    private static final String SCHEMA_MANAGER = "com.welromex.ee.s9api.SchemaManagerImpl";

    private final Configuration config;

    public Processor(boolean licensedEdition) {
        config = licensedEdition ? Configuration.newLicensedConfiguration() : new Configuration();
        config.setProcessor(this);
    }

    private SchemaManager schemaManager;

    public SchemaManager getSchemaManager() {
        if (schemaManager == null && config.isLicensedFeature(1)) {
            try {
                schemaManager = (SchemaManager) Class.forName(SCHEMA_MANAGER).getConstructor(Processor.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the schema manager " + SCHEMA_MANAGER, e);
            }
        }
        return schemaManager;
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

// Stand-in for the engine class PackageData: only what this project calls.
package net.sf.saxon.expr;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.type.Schema;

public class PackageData {

    /**
     * No setter exists for these, so host language stays null and version 0; Saxon lets callers
     * set both.
     */
    private HostLanguage hostLanguage;
    private int hostLanguageVersion;

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public int getHostLanguageVersion() {
        return hostLanguageVersion;
    }

    private Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    private int localLicenseId = -1;

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    /**
     * Leaves configuration null, so getConfiguration returns null until something else assigns it.
     */
    public PackageData() {
    }

    public PackageData(Configuration config) {
        this.configuration = config;
    }

    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }

    private boolean schemaAware;

    public void setSchemaAware(boolean aware) {
        schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    private final Map<String, Schema> importedSchemas = new HashMap<>();

    public void setImportedSchema(String role, Schema schema) {
        importedSchemas.put(role, schema);
    }

    public Schema getImportedSchema(String role) {
        return importedSchemas.get(role);
    }

    protected final KeyManager keyManager = new KeyManager();

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public Map<String, Schema> getImportedSchemata() {
        return importedSchemas;
    }
}

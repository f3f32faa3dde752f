// Stand-in for the engine class StaticQueryContext: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

public class StaticQueryContext {

    private final Configuration config;
    private String baseURI;
    private Schema preLoadedSchema;

    public StaticQueryContext(Configuration config) {
        this.config = config;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public Schema getPreLoadedSchema() {
        return preLoadedSchema;
    }

    /**
     * This always throws in this stub, whereas Saxon compiles the library module and registers it.
     */
    public void compileLibrary(String query) throws XPathException {
        throw new XPathException("Query compilation is done by the host engine");
    }

    /**
     * This always returns null here, even after a library is compiled.
     */
    public QueryModule getCompiledLibrary(String namespace) {
        return null;
    }

    private boolean schemaAware;

    /**
     * The copyFromDefault flag is ignored here, whereas Saxon copies the configuration's default
     * static context settings when it is true.
     */
    public StaticQueryContext(Configuration config, boolean copyFromDefault) {
        this(config);
    }

    public void setSchemaAware(boolean aware) {
        schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }
}

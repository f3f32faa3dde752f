// Stand-in for the engine class PrecompiledSchemaSource: only what this project calls.
package net.sf.saxon.type;

import javax.xml.transform.Source;

public class PrecompiledSchemaSource implements Source {

    private final Schema schema;
    private String systemId;

    public PrecompiledSchemaSource(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}

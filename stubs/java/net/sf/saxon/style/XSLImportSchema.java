// Stand-in for the engine class XSLImportSchema: only what this project calls.
package net.sf.saxon.style;

public class XSLImportSchema extends StyleElement {

    private String schemaRole;

    @Override
    protected void prepareAttributes() {
    }

    public String getSchemaRole() {
        return schemaRole;
    }
}

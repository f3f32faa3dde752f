package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:appinfo or xs:documentation element in a schema document. Its content is free, and is
 * neither checked nor processed.
 */

public class XSDDocumentation extends SchemaElement {

    @Override
    protected void prepareAttributes() throws SchemaException {
        String[] allowed = {"source"};
        allowAttributes(attributes(), allowed);
    }

    /**
     * The content of this element is not validated
     *
     * @param compiler the schema compiler
     */

    @Override
    protected void validateChildren(SchemaCompiler compiler) {
        // no action
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleContent element in a schema document. The content of the complex type is defined
 * by its xs:restriction or xs:extension child, which the containing xs:complexType element reads.
 */

public class XSDSimpleContent extends SchemaElement {

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        XSDComplexContent.checkDerivationChild(this);
    }
}

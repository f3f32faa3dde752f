package com.welromex.ee.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A schema component that can be written to an exported schema component model, and so be given
 * an identifier there by which other components refer to it.
 */

public interface SerializableSchemaComponent extends SchemaComponent {

    /**
     * Write the component to the exported schema component model
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    void serialize(SchemaModelSerializer serializer) throws XPathException;
}

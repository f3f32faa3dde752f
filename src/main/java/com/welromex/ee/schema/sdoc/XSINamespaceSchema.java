package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserListType;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;

/**
 * Builds, in code, the schema for the XML Schema instance namespace: the attributes xsi:type,
 * xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation.
 */

public class XSINamespaceSchema {

    private XSINamespaceSchema() {
    }

    /**
     * Generate the schema for the xsi namespace
     *
     * @param config the configuration
     * @return the compiled schema
     */

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        NamespaceUri xsi = NamespaceUri.SCHEMA_INSTANCE;
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, xsi);

        // xsi:schemaLocation is a list of URIs (pairs of namespace and location)
        UserListType uriList = new UserListType(config);
        StructuredQName listName = new StructuredQName("", NamespaceUri.ANONYMOUS, "xsi_schemaLocationType");
        uriList.setTypeName(listName, config.getNamePool().allocateFingerprint(listName.getNamespaceUri(), listName.getLocalPart()));
        uriList.setBaseTypeReference(XMLNamespaceSchema.makeReference(config, AnySimpleType.INSTANCE));
        uriList.setDerivationMethod(SchemaType.DERIVATION_LIST);
        uriList.setItemTypeReference(XMLNamespaceSchema.makeReference(config, BuiltInAtomicType.ANY_URI));
        schema.addType(uriList);

        XMLNamespaceSchema.makeAttribute(config, schema, xsi, "type", BuiltInAtomicType.QNAME);
        XMLNamespaceSchema.makeAttribute(config, schema, xsi, "nil", BuiltInAtomicType.BOOLEAN);
        XMLNamespaceSchema.makeAttribute(config, schema, xsi, "schemaLocation", uriList);
        XMLNamespaceSchema.makeAttribute(config, schema, xsi, "noNamespaceSchemaLocation", BuiltInAtomicType.ANY_URI);

        XMLNamespaceSchema.compile(config, schema, "xsi");
        return schema;
    }
}

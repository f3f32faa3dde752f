package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:defaultOpenContent element in a schema document (XSD 1.1), a child of xs:schema. It sets
 * the open content of the complex types in the schema document that have no xs:openContent of
 * their own; if appliesToEmpty is false (the default), not of those whose content would otherwise
 * be empty. The xs:schema element validates it before its other children, so that the setting is
 * in place when the complex types are built.
 */

public class XSDDefaultOpenContent extends XSDOpenContent {

    private boolean appliesToEmpty = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        super.prepareAttributes();
        String attValue = getAttributeValue(NamespaceUri.NULL, "appliesToEmpty");
        if (attValue != null) {
            appliesToEmpty = parseBooleanAttribute("appliesToEmpty", attValue);
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        super.postValidate(compiler);
        if (getWildcard() != null) {
            getXSDSchemaElement().setDefaultOpenContent(getWildcard(), getMode(), appliesToEmpty);
        }
    }
}

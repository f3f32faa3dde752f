package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import javax.xml.transform.Source;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * A schema-document object corresponding to an xs:redefine element. The redefined schema
 * document is read as for xs:include; its components are copied into the redefined schema, where
 * the simple types, complex types, groups and attribute groups defined by the children of this
 * element then replace those of the same name. The xs:schema element copies the redefined schema
 * into the schema being built.
 */

public class XSDRedefine extends AnnotationParent {

    /**
     * The schema of the redefined schema document, as read
     */
    private PreparedSchema externalSchema;
    /**
     * The components of the redefined schema document, with the redefinitions applied
     */
    private PreparedSchema redefinedSchema;
    private String externalSchemaDocumentURI;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] attNames = {"id", "schemaLocation"};
        allowAttributes(atts, attNames);
        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }
        SchemaCompiler compiler = getXSDSchemaElement().getSchemaCompiler();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        Source source = null;
        try {
            source = SchemaReader.getSource(getBaseURI(), schemaLocation, compiler, null);
        } catch (SchemaException e) {
            handleSchemaException(schemaLocation, e);
        }
        if (source == null) {
            warning("Failed to locate redefined schema document " + schemaLocation);
            return;
        }
        if (compiler.isBeingRead(source.getSystemId())) {
            warning("Module " + source.getSystemId() + " redefines itself recursively");
            return;
        }
        try {
            SchemaDocument doc = SchemaReader.read(source, compiler, this);
            if (doc.isCompiledSchemaDocument()) {
                throw new SchemaException("xs:redefine cannot use a pre-compiled SCM schema document");
            }
            XSDSchemaElement redefinedXSDSchema = doc.getXSDSchemaElement();
            redefinedXSDSchema.setReferrer(this);
            externalSchema = redefinedXSDSchema.getSchema();
            externalSchemaDocumentURI = source.getSystemId();
            redefinedSchema = new SingleNamespaceSchema(config, getXSDSchemaElement().getTargetNamespace());
            externalSchema.copyTo(redefinedSchema, compiler);
        } catch (SchemaException e) {
            handleSchemaException(schemaLocation, e);
        }
    }

    private void handleSchemaException(String schemaLocation, SchemaException e) throws SchemaException {
        Throwable cause = e.getException();
        if (XSDInclude.isFileNotFoundException(cause)) {
            warning("Redefined schema document " + schemaLocation + " cannot be located: " +
                            cause.getClass().getName() + " (" + cause.getMessage() + ")");
        } else {
            error("Failed to process redefined schema document " + schemaLocation);
            throw e;
        }
    }

    /**
     * Get the schema of the redefined schema document, as it was read
     *
     * @return the schema, or null if the document could not be read
     */

    public PreparedSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Get the schema holding the components of the redefined schema document with the
     * redefinitions applied
     *
     * @return the schema, or null if the document could not be read
     */

    public PreparedSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /**
     * Get the URI of the redefined schema document
     *
     * @return the system identifier of the document that was read
     */

    public String getExternalSchemaDocumentURI() {
        return externalSchemaDocumentURI;
    }

    /**
     * Validate the element: the children are annotations and the redefinitions of simple types,
     * complex types, groups and attribute groups
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // xs:annotation, simpleType, complexType, group, attributeGroup
        allowChildren(578, 621, 588, 596, 585);
    }
}

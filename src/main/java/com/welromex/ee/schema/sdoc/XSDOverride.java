package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A schema-document object corresponding to an xs:override element (XSD 1.1). The overridden
 * schema document is transformed by the schema compiler's override transformation, which replaces
 * its components by those of the same kind and name among the children of this element; the
 * result is then read as if it were included, and its components are added to the schema.
 */

public class XSDOverride extends AnnotationParent {

    private PreparedSchema overriddenSchema;

    @Override
    protected void prepareAttributes() throws SchemaException {
        SchemaCompiler compiler = getXSDSchemaElement().getSchemaCompiler();
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            error("The xs:override element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        String[] attNames = {"id", "schemaLocation"};
        allowAttributes(atts, attNames);
        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }
        Source source = SchemaReader.getSource(getBaseURI(), schemaLocation, compiler, null);
        if (source == null) {
            warning("Failed to locate overridden schema document " + schemaLocation);
            return;
        }
        if (compiler.isBeingRead(source.getSystemId())) {
            warning("Module " + source.getSystemId() + " overrides itself recursively");
            return;
        }
        try {
            TreeInfo original = getConfiguration().buildDocumentTree(source, getConfiguration().getParseOptions());
            SchemaDocument transformed = compiler.doOverrideTransformation(original.getRootNode(), this);
            SchemaDocument doc = SchemaReader.read(transformed.getDocument().getRootNode(), compiler, this);
            XSDSchemaElement overriddenXSDSchema = doc.getXSDSchemaElement();
            overriddenXSDSchema.setReferrer(this);
            overriddenSchema = overriddenXSDSchema.getSchema();
        } catch (XPathException e) {
            Throwable cause = e.getException();
            if (XSDInclude.isFileNotFoundException(cause)) {
                warning("Overridden schema document " + schemaLocation + " cannot be located: " +
                                cause.getClass().getName() + " (" + cause.getMessage() + ")");
            } else {
                error("Failed to process overridden schema document " + schemaLocation + ": " + e.getMessage());
            }
        }
    }

    /**
     * Validate the element: the children are annotations and the overriding top-level components
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // xs:annotation, simpleType, complexType, group, attributeGroup, element, attribute, notation
        allowChildren(578, 621, 588, 596, 585, 591, 584, 611);
    }

    /**
     * Add the components of the overridden schema document to the schema being built. (The
     * overriding children of this element take effect through the transformed document, in which
     * they replace the components they override.)
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (overriddenSchema != null) {
            int errorsBefore = compiler.getErrorCount();
            overriddenSchema.copyTo(getSchema(), compiler);
            if (compiler.getErrorCount() > errorsBefore) {
                error("The overridden schema document resulted in conflicting components");
            }
        }
    }
}

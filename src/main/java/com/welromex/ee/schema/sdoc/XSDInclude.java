package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
* A schema-document object corresponding to an xs:include element
*/


public class XSDInclude extends AnnotationParent {

    /**
     * Stays null when schemaLocation is missing or the document includes itself recursively.
     */
    private PreparedSchema includedSchema;


    /**
     * Prepare the attributes on this element
     * @throws SchemaException if any attributes are invalid
     */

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
        final String documentBase = getBaseURI();
        try {
            // if this schema document has already been read, reuse it
            String location = ResolveURI.makeAbsolute(schemaLocation, documentBase).toString();
            // The lookup uses the including document's target namespace, since the included
            // document is read without a namespace of its own.
            XSDSchemaElement existing = compiler.getExistingSchemaDocument(location, getXSDSchemaElement().getTargetNamespace());
            if (existing != null) {
                includedSchema = existing.getSchema();
                return;
            }
        } catch (URISyntaxException err) {
            // no action
        }

        Source source = null;
        try {
            source = SchemaReader.getSource(
                    getBaseURI(), schemaLocation, compiler, null);
        } catch (SchemaException e) {
            // This either records an empty schema and leaves source null, or rethrows for any
            // failure other than an IOException.
            handleSchemaException(schemaLocation, e);
        }

        if (source == null) {
            // This is reached after a location failure too, so two warnings can be issued for one
            // missing document.
            warning("Failed to locate included schema document " + schemaLocation);
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), NamespaceUri.NULL);
        } else if (compiler.isBeingRead(source.getSystemId())) {
            // This module is already being read (so we must be reading it recursively)
            // So we basically just ignore it. But we issue a warning, as there is no specification that
            // tells us quite how to handle it.
            warning("Module " + source.getSystemId() + " includes itself recursively");
        } else {

           try {
                getSchemaNodeFactory().getPipelineConfiguration();
                // This element is passed as referrer, which distinguishes an include from an
                // import (which passes null).
                SchemaDocument inc = SchemaReader.read(source, compiler, this);
                if (inc.isCompiledSchemaDocument()) {
                    throw new SchemaException("xs:include cannot use a pre-compiled SCM schema document");
                }
                {
                    XSDSchemaElement includedXSDSchema = inc.getXSDSchemaElement();
                    includedXSDSchema.setReferrer(this);
                    includedSchema = includedXSDSchema.getSchema();
                    // The document is recorded against its system ID only after a successful read.
                    // A failed read records nothing.
                    compiler.markAsRead(source.getSystemId(), includedXSDSchema);
                }
            } catch (SchemaException e) {
                handleSchemaException(schemaLocation, e);
            }
        }
    }

    private void handleSchemaException(String schemaLocation, SchemaException e) throws SchemaException {
        Throwable cause = e.getException();
        if (isFileNotFoundException(cause)) {
            warning("Included schema document " + schemaLocation + " cannot be located: " + cause.getClass().getName() + " (" + cause.getMessage() + ")");
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), NamespaceUri.NULL);
        } else {
            error("Failed to process included schema document " + schemaLocation);
            // Unlike xs:import, a failure other than an IOException stops processing of this
            // element with an exception.
            throw e;
        }
    }

    /**
     * Static method to test whether a particular exception occurred because a schema document could not
     * be located. (Used in this module and also in XSDImport)
     * @param cause the exception to be tested
     * @return true if the exception appears to be a file-not-found error
     */

    public static boolean isFileNotFoundException(Throwable cause) {
        // Any IOException counts, not only a missing file.
        return cause instanceof IOException;
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }


}

/*
 * Handles an xs:import element during schema compilation: prepareAttributes checks the attributes,
 * works out which schema the import refers to and stores it in importedSchema, which
 * getImportedSchema later returns. The schema is found in one of several ways: a document the
 * compiler has already read, the built-in schema for the XML namespace, a document read from
 * schemaLocation, or, when there is no location, a schema for the namespace that is built in,
 * bundled as a resource or returned by the compiler's SchemaURIResolver. The compiler's state
 * decides whether a document is read at all: documents already being read, and namespaces already
 * under construction or known, can cause the import to be skipped with a warning. Read failures go
 * through processSchemaException, which gives the import a fresh SingleNamespaceSchema for its
 * namespace so the rest of compilation can go on.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Version;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
* A schema-document object corresponding to an xs:import element
*/


public class XSDImport extends AnnotationParent {

    /**
     * Stays null on several early-return paths, such as no attributes, a namespace equal to the
     * importing document's, a skipped or unavailable document, or a clashing target namespace, so
     * callers of getImportedSchema must expect null.
     */
    private PreparedSchema importedSchema;


    /**
     * Prepare the attributes on this element
     * @throws SchemaException if any attributes are invalid
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();

        String[] attNames = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, attNames);

        processId();

        String schemaLocation = atts.getValue(NamespaceUri.NULL, "schemaLocation");
        String namespace = atts.getValue(NamespaceUri.NULL, "namespace");
        // With neither attribute present there is nothing to import, so an empty xs:import is
        // accepted silently. This return also ensures namespace is non-null on the later path that
        // has no schemaLocation.
        if (schemaLocation==null && namespace==null) {
            return;
        }

        // getTargetNamespace maps an absent namespace attribute to NamespaceUri.NULL, so the
        // equals calls below never see null.
        NamespaceUri targetNamespace = getTargetNamespace();

        XSDSchemaElement thisSchemaDocument = getXSDSchemaElement();

        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();

        SchemaCompiler compiler = thisSchemaDocument.getSchemaCompiler();

        final String documentBase = getBaseURI();
        if (schemaLocation != null) {
            try {
                // The location is made absolute so that the same document reached by different
                // relative paths is looked up under one key; for example "b.xsd" against base
                // "file:/s/a.xsd" gives "file:/s/b.xsd". A malformed URI skips the lookup and
                // falls through to normal reading.
                String location = ResolveURI.makeAbsolute(schemaLocation, documentBase).toString();
                XSDSchemaElement existing = compiler.getExistingSchemaDocument(location, targetNamespace);
                if (existing != null) {
                    importedSchema = existing.getSchema();
                    return;
                }
            } catch (URISyntaxException err) {
                // no action
            }
        }

        // Any schemaLocation given for the XML namespace is never read: the configuration's own
        // schema for that namespace is used, and only the two standard locations (or none) avoid
        // the warning.
        if (targetNamespace.equals(NamespaceUri.XML)) {
            if (schemaLocation == null ||
                    schemaLocation.equals("http://www.w3.org/2001/xml.xsd") ||
                    schemaLocation.equals("http://www.w3.org/2001/03/xml.xsd")) {
                // no action
            } else {
                warning("The supplied schemaLocation for the XML namespace is ignored; Saxon always uses the standard W3C version");
            }
            importedSchema = config.getSchemaForXmlNamespace();
            return;
        }

        if (targetNamespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The namespace attribute in the xs:import element cannot be the same as the targetNamespace of the containing schema");
            return;
        }

        Source source = null;
        if (schemaLocation != null) {
            try {
                source = SchemaReader.getSource(
                        documentBase, schemaLocation, compiler, targetNamespace);
            } catch (SchemaException e) {
                processSchemaException(schemaLocation, namespace, e);
                return;
            }
        }

        // A document whose system id the compiler is still reading is part of an import cycle, so
        // it is skipped here rather than read again.
        if (source != null && compiler.isBeingRead(source.getSystemId())) {
            return;
        }

        int status = compiler.getPreparedSchema().getNamespaceStatus(targetNamespace);
        // Under construction, the document is read only if the multiple-imports feature is on and
        // a source was found; otherwise it is skipped, with a warning only when a location was
        // actually given.
        if (status == PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION) {
            // components for this namespace are currently being registered
            if (source == null || (!compiler.isBeingRead(source.getSystemId())
                    && !config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                if (schemaLocation != null) {
                    String message =
                    "The schema document at " + schemaLocation + " is not being read because schema components" +
                    " for this namespace are already being processed";
                    if (!"http://www.w3.org/XML/1998/namespace".equals(namespace)) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        } else if (status == PreparedSchema.NAMESPACE_KNOWN) {
            // components for this namespace are already registered
            if (config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS)) {
                // feature flag forcing us to re-read the schema document, so do nothing
            } else {
                if (schemaLocation != null) {
                    String message =
                    "The schema document at " + schemaLocation + " is not being read because schema components" +
                    " for this namespace are already available";
                    if (!(targetNamespace.equals(NamespaceUri.XML))) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        }
        // For any other namespace status, we proceed anyway

        if (source == null && schemaLocation != null) {
            warning("Failed to locate imported schema document: " + schemaLocation);
            importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), targetNamespace);
            return;
        }

        if (schemaLocation == null) {
            // Reached only when namespace is non-null, because both attributes being absent
            // returned earlier.
            if (namespace.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                importedSchema = XSINamespaceSchema.buildSchema(config);
                return;
            }
            if (targetNamespace.equals(NamespaceUri.FN)) {
                // If the configuration already has the functions schema, source stays null here
                // and control reaches the "no schema document" warning further down.
                if (!config.isSchemaAvailable(NamespaceUri.FN)) {
                    List<String> messages = new ArrayList<>();
                    InputStream in = Version.platform.locateResource("xpath-functions.xsd", messages);
                    if (config.isTiming()) {
                        config.getLogger().info("Loading schema from resources for: http://www.w3.org/2005/xpath-functions");
                    }
                    source = new StreamSource(in, "http://www.w3.org/2005/xpath-functions.xsd");
                }
            } else {
                SchemaURIResolver resolver = compiler.getSchemaURIResolver();
                if (resolver != null) {
                    try {
                        Source[] sources = resolver.resolve(namespace, getBaseURI(), new String[0]);
                        // No match gives a warning and a new SingleNamespaceSchema. More than one
                        // match is an error that leaves source null, so the "no schema document"
                        // warning also follows.
                        if (sources == null || sources.length==0) {
                            warning("Cannot locate a schema document for namespace " + namespace);
                            importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), targetNamespace);
                            return;
                        } else if (sources.length > 1) {
                            error("SchemaURIResolver returned more than one schema document");
                        } else {
                            source = sources[0];
                        }
                    } catch (XPathException err) {
                        throw new SchemaException(err);
                    }
                }
            }
        }

        if (source == null) {
            warning("No schema document for namespace " + targetNamespace + " is available");
            return;
        }

        SchemaDocument importee = null;
        boolean noErrors;
        try {
            // The read passes no referrer, unlike include, because an imported document keeps its
            // own target namespace.
            importee = SchemaReader.read(source, compiler, null);
            if (importee.isCompiledSchemaDocument()) {
                throw new SchemaException("xs:import cannot use a pre-compiled SCM schema document");
            }
            {
                XSDSchemaElement importedXSDSchema = importee.getXSDSchemaElement();
                int errors = importee.getXSDSchemaElement().getErrorCount();
                importedSchema = importedXSDSchema.getSchema();
                // The document is recorded against the namespace only after a successful read, so
                // later imports of the same namespace see it as known.
                compiler.getPreparedSchema().addSchemaDocument(targetNamespace, schemaLocation);
                noErrors = (errors==0);
            }
        } catch (SchemaException e) {
            processSchemaException(schemaLocation, namespace, e);
            return;
        }
        // Errors in the imported document are fatal to this import and raise an exception, rather
        // than being reported through error.
        boolean valid = noErrors;
        if (!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        NamespaceUri importedNamespace = importee.getTargetNamespace();
        if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as the targetNamespace of the importing schema");
            importedSchema = null;
            return;
        }
        // A mismatch is reported but importedSchema is kept, unlike the same-namespace case above,
        // which clears it.
        if (!targetNamespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
        }
    }

    /**
     * An IOException cause is treated as a missing file and gives only a warning; any other cause
     * is reported as an error. Either way a fresh schema for the import's namespace is stored, so
     * later steps have an object to work with.
     */
    private void processSchemaException(String schemaLocation, String namespace, SchemaException e) throws SchemaException {
        Throwable cause = e.getException();
        if (XSDInclude.isFileNotFoundException(cause)) {
            warning("Imported schema document " + schemaLocation + " cannot be located: " + cause.getClass().getName() + " (" + cause.getMessage() + ")");
        } else {
            error("Failed to process imported schema document: " + e.getMessage());
        }
        importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), getTargetNamespace());
    }

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    public NamespaceUri getTargetNamespace() {
        String uri = attributes().getValue(NamespaceUri.NULL, "namespace");
        if (uri==null) {
            return NamespaceUri.NULL;
        } else {
            return NamespaceUri.of(uri);
        }
    }

}

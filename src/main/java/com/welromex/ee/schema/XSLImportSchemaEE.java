/*
 * Resolves an xsl:import-schema declaration into a Source that a schema compiler can load.
 * asSource tries these sources in order. First comes a preloaded schema for the declaration's role
 * that covers the target namespace, then a single inline xs:schema child. After that it uses the
 * built-in precompiled schemas for the XML, XSI and FN namespaces, and last the schema-location
 * attribute read through SchemaReader. The license check runs only after the preloaded case, so a
 * matching preloaded schema is returned without it. SchemaExceptions are reported as compile
 * errors and the method then returns null.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaReader;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.XSLImportSchema;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.PrecompiledSchemaSource;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * The Enterprise Edition implementation of the xsl:import-schema declaration in an XSLT stylesheet.
 */
public class XSLImportSchemaEE extends XSLImportSchema {

    /**
     * The target namespace; empty string if none
     */
    public String getTargetNamespace() {
        String namespace = Whitespace.trim(getAttributeValue(NamespaceUri.NULL, "namespace"));
        // An absent namespace attribute becomes the empty string, so callers compare with "" and
        // never receive null.
        return namespace == null ? "" : namespace;
    }

    /**
     * Get the document node of the imported schema as a source object that can be supplied to a schema
     * compiler.
     *
     * @param schemaCompiler
     *          the SchemaCompiler object
     * @return the document node of the schema document as a Source, or null if it is unavailable
     */

    public Source asSource(SchemaCompiler schemaCompiler) throws XPathException {
        try {
            String schemaLoc = Whitespace.trim(getAttributeValue(NamespaceUri.NULL, "schema-location"));
            String namespace = getTargetNamespace();
            String role = getSchemaRole();
            // A null role is replaced by "" so the preloaded-schema lookup always gets a non-null
            // key.
            if (role == null) {
                role = "";
            }

            Configuration config = getConfiguration();
            NamespaceUri targetNamespace = NamespaceUri.of(namespace);

            Schema preLoaded = getCompilation().getCompilerInfo().getPreLoadedSchema(role);

            // A preloaded schema is used only when it already includes the target namespace. If it
            // covers some other namespace, control falls through to the license check and loading
            // from a file.
            if (preLoaded != null) {
                if (preLoaded.includesTargetNamespace(targetNamespace)) {
                    return new PrecompiledSchemaSource(preLoaded);
                }
            }

            // otherwise fall through to loading the schema from a file

            try {
                config.checkLicensedFeature(2, "xsl:import-schema", getPackageData().getLocalLicenseId());
            } catch (LicenseException err) {
                // A license failure is turned into static error XTSE1650, located at this
                // declaration.
                throw new XPathException(err).withErrorCode("XTSE1650").withLocation(this);
            }

            NodeInfo inlineSchema = null;
            for (NodeInfo child : children()) {
                // Errors are raised for a second child, for a child that is not xs:schema, and for
                // a schema-location attribute given alongside an inline schema.
                if (inlineSchema != null) {
                    compileError(getDisplayName() + " must not have more than one child element");
                }
                inlineSchema = child;
                // 617 is the fingerprint of xs:schema
                if (inlineSchema.getFingerprint() != 617) {
                    compileError("The only child element permitted for " + getDisplayName() + " is xs:schema");
                }
                if (schemaLoc != null) {
                    compileError("The schema-location attribute must be absent if an inline schema is present", "XTSE0215");
                }
                // With no namespace attribute, the inline schema's targetNamespace is adopted, or
                // "" if it has none. With one, the two must match exactly: namespace="a" with no
                // targetNamespace is an error, because equals(null) is false.
                if (namespace.isEmpty()) {
                    namespace = inlineSchema.getAttributeValue(NamespaceUri.NULL, "targetNamespace");
                    if (namespace == null) {
                        namespace = "";
                    }
                } else {
                    String suppliedNamespace = inlineSchema.getAttributeValue(NamespaceUri.NULL, "targetNamespace");
                    if (!namespace.equals(suppliedNamespace)) {
                        compileError("Target namespace of inline schema does not match the namespace attribute of xsl:import-schema", "XTSE0215");
                    }
                }
                // targetNamespace is recomputed because namespace may have just been taken from
                // the inline schema.
                targetNamespace = NamespaceUri.of(namespace);
            }

            if (inlineSchema != null) {
                return inlineSchema.asActiveSource();
            }

            // These three namespaces are served from schemas held by the configuration, so they
            // need no schema-location. The cast requires config to be an EnterpriseConfiguration.
            switch (namespace) {
                case NamespaceConstant.XML:
                    return new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForXmlNamespace());
                case NamespaceConstant.SCHEMA_INSTANCE:
                    return new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForXsiNamespace());
                case NamespaceConstant.FN:
                    return new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForFnNamespace());
            }
            // With no inline schema, no built-in namespace and no location, the declaration itself
            // supplies no source.
            if (schemaLoc == null) {
                return null;
            }

            Source source = SchemaReader.getSource(getBaseURI(), schemaLoc, schemaCompiler, targetNamespace);

            if (source == null) {
                return null;
            }

            // The wrapper records the required target namespace, so the loaded document can be
            // checked against the namespace this declaration expects.
            AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
            as.setRequiredTargetNamespace(targetNamespace);
            return as;

        } catch (SchemaException err) {
            // A SchemaException without its own error code is reported as XTSE0220. Otherwise its
            // code is kept and the error is located at this declaration.
            if (err.getErrorCodeQName() == null) {
                compileError(err.getMessage(), "XTSE0220");
            } else {
                compileError(new XPathException(err.getMessage()).withErrorCode(err.getErrorCodeQName()).withLocation(this));
            }
            return null;
        }
    }

}

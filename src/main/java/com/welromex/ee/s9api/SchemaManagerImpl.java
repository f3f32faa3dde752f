package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.Arrays;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ErrorReporterToListener;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorReporter;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XsdSchema;
import net.sf.saxon.trans.XPathException;

/**
 * Holds at most one compiled schema for one Processor. load and importComponents install it, and
 * clear discards it.
 */
public class SchemaManagerImpl extends SchemaManager {
    private final Processor processor;
    private ErrorReporter errorReporter;
    private PreparedSchema schema;
    private int xsdVersion;

    public SchemaManagerImpl(Processor processor) {
        this.processor = processor;
        // Each manager asks the configuration for its own reporter when it is built. Later calls
        // to setErrorReporter or setErrorListener replace it for this manager only.
        errorReporter = processor.getUnderlyingConfiguration().makeErrorReporter();
        if (errorReporter instanceof StandardErrorReporter) {
            // suppress error codes in the messages of the standard reporter
            ((StandardErrorReporter) errorReporter).setOutputErrorCodes(false);
        }
        xsdVersion = processor.getUnderlyingConfiguration().getXsdVersion();
    }

    @Override
    public void setXsdVersion(String version) {
        // Only the exact strings "1.0" and "1.1" are accepted. A null version throws
        // NullPointerException here, not IllegalArgumentException.
        if (!(version.equals("1.0") || version.equals("1.1"))) {
            throw new IllegalArgumentException("XsdVersion");
        }
        xsdVersion = version.equals("1.0") ? Configuration.XSD10 : Configuration.XSD11;
    }

    @Override
    public String getXsdVersion() {
        // Any stored value other than XSD10 reads back as "1.1", including the value copied from
        // the configuration in the constructor.
        return xsdVersion == Configuration.XSD10 ? "1.0" : "1.1";
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorReporter = new ErrorReporterToListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        // Only a listener installed through setErrorListener can be read back. The default
        // reporter, or one set through setErrorReporter, gives null.
        if (errorReporter instanceof ErrorReporterToListener) {
            return ((ErrorReporterToListener) errorReporter).getErrorListener();
        } else {
            return null;
        }
    }

    @Override
    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    @Override
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /**
     * Set the schema URI resolver for resolving URI references to schema components
     *
     * @param resolver the SchemaURIResolver to be used
     */

    @Override
    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        ((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).setSchemaURIResolver(resolver);
    }

    /**
     * Get the configured schema URI resolver
     *
     * @return the user-supplied SchemaURIResolver, if one has been set
     */

    @Override
    public SchemaURIResolver getSchemaURIResolver() {
        return ((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).getSchemaURIResolver();
    }

    /**
     * <p>Load a schema from the supplied sources. This method may be called only once.</p>
     *
     * @param sources Sources which contain the schema definitions to be loaded
     * @return schema the compiled schema
     * @throws SaxonApiException if the schema cannot be compiled, or if a schema has already been loaded
     */
    @Override
    public synchronized XsdSchema load(Source... sources) throws SaxonApiException {
        // Only one load per held schema. After clear() sets the field to null, load can be called
        // again.
        if (schema != null) {
            throw new SaxonApiException("The load() method has already been called.");
        }
        try {
            EnterpriseConfiguration config = (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
            SchemaCompiler compiler = new SchemaCompiler(config);
            // The version and reporter are read at the time of this call, so setXsdVersion and
            // setErrorReporter must come before load to take effect.
            compiler.setLanguageVersion(xsdVersion);
            compiler.setErrorReporter(errorReporter);
            PreparedSchema ps = compiler.loadSources(Arrays.asList(sources));
            if (schema != null) {
                schema.copyTo(ps, compiler);
            }
            schema = ps;
            hasLoadedSchema = true;
            return new XsdSchemaImpl(processor, schema);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * <p>Import schema components from the supplied source, replacing the current schema.</p>
     *
     * @param source The source of the exported schema components
     * @throws SaxonApiException if the components cannot be imported
     */
    @Override
    public synchronized void importComponents(Source source) throws SaxonApiException {
        // Unlike load, importing has no once-only check and replaces whatever schema is held.
        XsdCompilerEE compiler = new XsdCompilerEE(processor);
        compiler.setErrorReporter(errorReporter);
        XsdSchema s = compiler.importComponents(source);
        schema = (PreparedSchema)s.getUnderlyingSchema();
        hasLoadedSchema = true;
    }


    @Override
    public void clear() {
        schema = null;
    }

    @Override
    public XsdSchema getXsdSchema() {
        // Wraps whatever is held at the time of the call, which is null before any load or after
        // clear.
        return new XsdSchemaImpl(processor, schema);
    }

    @Override
    public void exportComponents(Destination destination) throws SaxonApiException {
        try {
            Configuration config = processor.getUnderlyingConfiguration();
            // This is checked before the destination is asked for a receiver, so a refused export
            // never opens the destination.
            if (config.getConfigurationProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS)) {
                throw new SaxonApiException("Exporting to an SCM file is not possible when unresolved references to schema components have been permitted");
            }
            if (schema == null) {
                throw new SaxonApiException("No schema has been loaded");
            }
            Receiver out = destination.getReceiver(config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
            schema.exportComponents(out);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    @Override
    public SchemaValidator newSchemaValidator() throws IllegalStateException {
        // The validator captures the schema held now. A later clear or import replaces only this
        // field, not the schema that existing validators already hold.
        if (schema == null) {
            throw new IllegalStateException("No schema has been loaded");
        } else {
            return new SchemaValidatorImpl(processor, new XsdSchemaImpl(processor, schema));
        }
    }
}

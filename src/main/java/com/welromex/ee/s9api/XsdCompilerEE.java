package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.File;
import java.util.Arrays;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorReporter;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsdCompiler;
import net.sf.saxon.s9api.XsdSchema;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;

/**
 * Every path casts the processor's configuration to EnterpriseConfiguration, so a processor
 * without one fails with ClassCastException, at the latest when the constructor builds the
 * resolver.
 */
public class XsdCompilerEE extends XsdCompiler {

    private final Processor processor;
    private ErrorReporter errorReporter;
    private int xsdVersion;
    private SchemaURIResolver resolver;

    public XsdCompilerEE(Processor processor) {
        this.processor = processor;
        errorReporter = processor.getUnderlyingConfiguration().makeErrorReporter();
        // Only a StandardErrorReporter is told to omit error codes; a reporter of any other type
        // is left as the configuration made it.
        if (errorReporter instanceof StandardErrorReporter) {
            ((StandardErrorReporter) errorReporter).setOutputErrorCodes(false);
        }
        // The version is read from the configuration once, here, and stored as 10 or 11; later
        // changes to the configuration's version do not reach this compiler.
        xsdVersion = processor.getUnderlyingConfiguration().getXsdVersion();
        resolver = new StandardSchemaResolver((EnterpriseConfiguration) processor.getUnderlyingConfiguration());
    }

    /**
     * Get the Processor associated with this compiler
     *
     * @return the processor supplied when this compiler was created
     */

    @Override
    public Processor getProcessor() {
        return processor;
    }

    /**
     * Set the XSD version to be used: either 1.0 or 1.1
     *
     * @param version The XSD version: either {@code "1.0"} or {@code "1.1"}
     * The default value is taken from the Configuration.
     */

    @Override
    public void setXsdVersion(String version) {
        // Only the exact strings are accepted: "1.1.0" or " 1.0" are rejected, and a null version
        // throws NullPointerException.
        if (version.equals("1.0") || version.equals("1.1")) {
            xsdVersion = version.equals("1.0") ? Configuration.XSD10 : Configuration.XSD11;
        } else {
            throw new IllegalArgumentException("XsdVersion");
        }
    }

    /**
     * Return the XSD version used. This will be "1.0" or "1.1".
     */

    @Override
    public String getXsdVersion() {
        // Only 10 maps to "1.0"; any other stored value reads back as "1.1".
        return xsdVersion == Configuration.XSD10 ? "1.0" : "1.1";
    }

    @Override
    public void setErrorReporter(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    @Override
    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public SchemaURIResolver getSchemaURIResolver() {
        return resolver;
    }

    /**
     * Create an XsdSchema by supplying a set of schema documents
     *
     * @param sources One or more Source objects representing schema documents
     *                or collated XML files. The sources should all contain top-level components in the same target namespace.
     *                The {@code Source} may be a {@code StreamSource} or a {@code javax.xml.transform.sax.SAXSource}
     *                or a {@code javax.xml.transform.dom.DOMSource} or a JDOM source, as recognized by
     *                {@link net.sf.saxon.Configuration#unravel(Source)}. If no sources are supplied,
     *                the result is an empty schema.
     * @return an {@code XsdSchema} containing the new schema declarations.
     */

    @Override
    public XsdSchema compile(Source... sources) throws SaxonApiException {
        try {
            EnterpriseConfiguration config =
                    (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
            // A fresh SchemaCompiler per call takes the version, reporter and resolver as they are
            // now, so setter calls made after this compile do not affect the returned schema.
            SchemaCompiler compiler = new SchemaCompiler(config);
            compiler.setLanguageVersion(xsdVersion);
            compiler.setErrorReporter(errorReporter);
            compiler.setSchemaURIResolver(resolver);
            PreparedSchema schema;
            // No sources gives an empty schema without consulting the resolver or reporting
            // anything.
            if (sources.length == 0) {
                schema = new PreparedSchema(config);
            } else {
                schema = compiler.loadSources(Arrays.asList(sources));
            }
            return new XsdSchemaImpl(processor, schema);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
      * Create an XsdSchema by supplying a set of schema documents
      * @param files One or more {@code java.io.File} objects representing XSD schema documents
     * @return an {@code XsdSchema} containing the new schema declarations.
     */

    @Override
    public XsdSchema compile(File... files) throws SaxonApiException {
        StreamSource[] sources = new StreamSource[files.length];
        for (int i=0; i<files.length; i++) {
            sources[i] = new StreamSource(files[i]);
        }
        // A StreamSource[] is a Source[], so this delegates to compile(Source...); an empty files
        // array therefore gives an empty schema.
        return compile(sources);
    }

    /**
     * Combine several schemas into a single schema<br/>
     * If an empty array of schemas is supplied, the result is the same as the effect of
     * calling {@link #emptySchema()}
     *
     * @param schemas - the schemas to be combined
     * @return the combined schema
     * @throws net.sf.saxon.s9api.SaxonApiException if the schemas are mutually inconsistent or otherwise invalid
     */

    @Override
    public XsdSchema combine(XsdSchema... schemas) throws SaxonApiException {
        if (schemas.length == 0) {
            return emptySchema();
        }
        EnterpriseConfiguration config =
                (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
        SchemaCompiler compiler = new SchemaCompiler(config);
        // Components of every input are copied, in array order, into one fresh empty schema from
        // the configuration, and that schema is what is returned.
        PreparedSchema initial = (PreparedSchema) config.emptySchema();
        try {
            for (XsdSchema s : schemas) {
                ((PreparedSchema) s.getUnderlyingSchema()).copyTo(initial, compiler);
            }
            // Validation runs once, after all inputs are copied; a false result becomes a
            // SchemaException, wrapped below as a SaxonApiException.
            boolean valid = initial.validate(compiler);
            if (!valid) {
                throw new SchemaException("The combined schema is invalid");
            }
            // Automata are built and checked only for a combined schema that has validated.
            compiler.makeAllAutomata();
            compiler.checkAllAutomata();
        } catch (SchemaException e) {
            throw new SaxonApiException(e);
        }
        return new XsdSchemaImpl(processor, initial);
    }

    /**
     * Create an empty schema
     *
     * @return the empty schema
     */

    @Override
    public XsdSchema emptySchema() {
        // Each call returns a new, separate empty schema.
        return new XsdSchemaImpl(
                processor,
                new PreparedSchema((EnterpriseConfiguration)processor.getUnderlyingConfiguration()));
    }

    /**
     * Import the schema components from an exported SCM file.
     * This does not retain any information as to the schema documents from which these
     * components were loaded.
     * @param source the schema components in the form of a SCM document.
     * @return the schema
     * @throws net.sf.saxon.s9api.SaxonApiException if the source is not valid, for example if it is not in SCM format
     */

    @Override
    public XsdSchema importComponents(Source source) throws SaxonApiException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(processor.getUnderlyingConfiguration());
            PreparedSchema ps = loader.load(source);
            return new XsdSchemaImpl(processor, ps);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Wrap an internal schema representation (the {@code Schema}) as an
     * ({@code XsdSchema})
     * @param internalSchema the internal schema representation (the {@code Schema}).
     * This must be a {@code PreparedSchema};
     * IllegalArgumentException will be thrown if this is not the case.
     */
    @Override
    public XsdSchema wrapInternalSchema(Schema internalSchema) {
        // A null argument also fails this test and gets the same IllegalArgumentException.
        if (!(internalSchema instanceof PreparedSchema)) {
            throw new IllegalArgumentException(
                    "The internalSchema must be an instance of PreparedSchema");
        }
        return new XsdSchemaImpl(processor, (PreparedSchema) internalSchema);
    }

}

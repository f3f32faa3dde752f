package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The JAXP SchemaFactory of this edition. It compiles schema documents with the schema compiler of
 * its configuration, and gives a {@link Schema} whose validators are {@link ValidatorImpl}s.
 * Errors in the schema documents are reported to the registered ErrorHandler; if there is none,
 * compilation fails with a SAXException describing the first error.
 */
public class SchemaFactoryImpl extends SchemaFactory {

    /**
     * The error handler used when none is registered: warnings are ignored, and errors and fatal
     * errors are thrown.
     */
    public static final ErrorHandler DRACONIAN_ERROR_HANDLER = new ErrorHandler() {
        @Override
        public void warning(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    };

    private final EnterpriseConfiguration config;
    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;

    /**
     * Create a SchemaFactory with a new configuration
     */
    public SchemaFactoryImpl() {
        this(new EnterpriseConfiguration());
    }

    /**
     * Create a SchemaFactory using a given configuration
     *
     * @param config the configuration, which supplies the schema compiler
     */
    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration used by this SchemaFactory
     *
     * @return the configuration
     */
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Ask whether a schema language is supported: W3C XML Schema, in version 1.0 or 1.1
     */
    @Override
    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(schemaLanguage)
                || "http://www.w3.org/XML/XMLSchema/v1.1".equals(schemaLanguage);
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * Compile a schema from one or more schema documents, combined into a single schema
     *
     * @param schemas the sources of the schema documents
     * @return the compiled schema
     * @throws SAXException if the schema is invalid: the exception thrown by the error handler,
     *                      or one describing the failure
     * @throws net.sf.saxon.trans.LicenseException if schema processing is not licensed
     */
    @Override
    public Schema newSchema(Source[] schemas) throws SAXException {
        config.checkLicensedFeature(1, "schema processing", -1);
        SchemaCompiler compiler = config.newSchemaCompiler();
        ErrorReporterWrappingErrorHandler reporter = new ErrorReporterWrappingErrorHandler(
                errorHandler == null ? DRACONIAN_ERROR_HANDLER : errorHandler);
        compiler.setErrorReporter(reporter);
        try {
            return new SchemaImpl(compiler.loadSources(Arrays.asList(schemas)));
        } catch (SchemaException e) {
            if (reporter.getFirstException() != null) {
                throw reporter.getFirstException();
            }
            throw new SAXException(e);
        }
    }

    /**
     * Create a schema with no components of its own: a document validated against it is checked
     * against the schema documents named by its xsi:schemaLocation attributes
     *
     * @throws net.sf.saxon.trans.LicenseException if schema processing is not licensed
     */
    @Override
    public Schema newSchema() {
        config.checkLicensedFeature(1, "schema processing", -1);
        return new SchemaImpl(new PreparedSchema(config));
    }

    /**
     * A compiled schema, as a JAXP Schema
     */
    private class SchemaImpl extends Schema {

        private final PreparedSchema schema;

        SchemaImpl(PreparedSchema schema) {
            this.schema = schema;
        }

        @Override
        public Validator newValidator() {
            ValidatorImpl validator = new ValidatorImpl(config.makePipelineConfiguration(), schema);
            validator.setResourceResolver(resourceResolver);
            return validator;
        }

        /**
         * Validation of a stream of SAX events through a ValidatorHandler is not provided; a
         * {@link ValidatingReader} validates a document while it is parsed.
         */
        @Override
        public ValidatorHandler newValidatorHandler() {
            throw new UnsupportedOperationException("newValidatorHandler() is not supported: use a ValidatingReader");
        }
    }

    /**
     * An ErrorReporter that passes each error to a SAX ErrorHandler, as a warning or an error.
     * An exception thrown by the handler cannot be passed on through the reporter, so the first
     * one is kept for the caller to rethrow once processing has failed.
     */
    public static class ErrorReporterWrappingErrorHandler implements ErrorReporter {

        private final ErrorHandler handler;
        private SAXException firstException;

        /**
         * Create an ErrorReporter that wraps a SAX ErrorHandler
         *
         * @param handler the ErrorHandler to which errors are reported
         */
        public ErrorReporterWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        /**
         * Get the wrapped ErrorHandler
         *
         * @return the ErrorHandler supplied when this reporter was created
         */
        public ErrorHandler getErrorHandler() {
            return handler;
        }

        /**
         * Get the first exception thrown by the ErrorHandler
         *
         * @return the exception, or null if the handler has thrown none
         */
        public SAXException getFirstException() {
            return firstException;
        }

        @Override
        public void report(XmlProcessingError error) {
            if (handler == null) {
                return;
            }
            SAXParseException e = new SAXParseException(error.getMessage(), error.getLocation());
            try {
                if (error.isWarning()) {
                    handler.warning(e);
                } else {
                    handler.error(e);
                }
            } catch (SAXException thrown) {
                if (firstException == null) {
                    firstException = thrown;
                }
            }
        }
    }
}

package com.welromex.ee.jaxp;

import com.welromex.ee.schema.PreparedSchema;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Validator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Implements a Validator: a schema validation engine allowing a stream of SAX or StAX events
 * to be checked against a preloaded schema
 */
public class ValidatorImpl extends Validator {

    /**
     * The parse options and error reporter in this pipeline are rewritten by setErrorHandler,
     * setProperty and validate. One instance therefore serves one validation at a time.
     */
    private final PipelineConfiguration pipe;
    private LSResourceResolver resourceResolver;
    private final PreparedSchema schema;

    /**
     * Create a Validator associated with a given Configuration
     * @param pipe the pipeline configuration, which identifies the Saxon configuration and controls
     *             error handling
     * @param schema the schema to be used for validation
     */

    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        this.pipe = pipe;
        this.schema = schema;
        // Installs the default handler wrapper at once, so the parse options always carry an
        // InvalidityHandlerWrappingErrorHandler.
        setErrorHandler(null);
    }

    /**
     * Reset this <code>Validator</code> to its original configuration.
     * This implementation does nothing.
     */

    public void reset() {

    }

    /**
     * Validate the XML content from the given {@link Source} and make the results available
     * using the supplied {@link Result}.
     * <p/>
     * <p>Document validation is strict, and continues after validation errors, which are
     * reported to the registered {@link ErrorHandler}.</p>
     *
     * @param source the XML {@link Source} to validate
     * @param result the {@link Result} object to which the
     *               validation results should be forwarded. Can be null.
     * @throws SAXException           If validation failed.
     * @throws IOException            If any I/O errors occur.
     */

     public void validate(Source source, Result result) throws SAXException, IOException {
         try {
             Receiver out;
             if (result == null) {
                 // With a null result, validated output is discarded and only the error reporting
                 // remains.
                 out = new Sink(pipe);
             } else {
                 SerializerFactory sf = pipe.getConfiguration().getSerializerFactory();
                 // A non-null result receives the validated document serialized with default
                 // serialization properties.
                 out = sf.getReceiver(result, new SerializationProperties(), pipe);
             }
             // Starts from the pipe's current options, so the invalidity handler and parser
             // properties set earlier are kept. Continuing after errors lets every invalidity
             // reach the handler instead of stopping at the first.
             ParseOptions options = pipe.getParseOptions()
                     .withSchema(schema)
                     .withSchemaValidationMode(Validation.STRICT)
                     .withContinueAfterValidationErrors(true);
             // Stored back so receivers built from this pipe see the same options.
             pipe.setParseOptions(options);
             // Errors other than invalidities reach the same handler that receives invalidities.
             ErrorHandler eh = getErrorHandler();
             pipe.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(
                     eh == null ? SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER : eh));
             Sender.send(source, out, options);
         } catch (TransformerException e) {
             // The cause is rethrown when it is already a SAXException or IOException. Any other
             // cause is wrapped in a SAXException.
             if (e.getException() instanceof  SAXException) {
                 throw ((SAXException)e.getException());
             } else if (e.getException() instanceof  IOException) {
                 throw ((IOException)e.getException());
             } else {
                 throw new SAXException(e);
             }
         }

     }

    /**
     * Set the <code>ErrorHandler</code> to receive errors detected during the
     * validation. Error events are also recorded by the schema or document validator.
     * Note that the error handler will not be reset when {@link #reset} is called.
     * <p/>The error handler can be set to <code>null</code>. In such a case, errors are
     * reported to the invoker by throwing <code>SAXException</code>.
     *
     * @param errorHandler A new error handler to register with the
     *                     <code>Validator</code> or <code>null</code>.
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        if (errorHandler == null) {
            // A null handler selects the default from SchemaFactoryImpl.
            errorHandler = SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER;
        }
        // Create an invalidity handler that wraps the supplied error handler
        InvalidityHandler handler = new InvalidityHandlerWrappingErrorHandler(errorHandler);
        // Only the parse options are changed. The error reporter is reset by validate from this
        // handler on each call.
        pipe.setParseOptions(pipe.getParseOptions().withInvalidityHandler(handler));
    }

    /**
     * Adapts an InvalidityHandler to a SAX ErrorHandler, so each invalidity becomes one error
     * call.
     */
    public static class InvalidityHandlerWrappingErrorHandler implements InvalidityHandler {

        private final ErrorHandler errorHandler;

        public InvalidityHandlerWrappingErrorHandler(ErrorHandler handler) {
            this.errorHandler = handler;
        }

        @Override
        public void startReporting(String systemId) throws XPathException {

        }

        @Override
        public void reportInvalidity(Invalidity failure) throws XPathException {
            try {
                // Assumes every reported Invalidity is a ValidationFailure; any other kind fails
                // the cast.
                ValidationException ve = ((ValidationFailure) failure).makeException();
                // Reported as a recoverable error, not fatalError. The locator and the exception
                // travel with the SAXParseException.
                errorHandler.error(new SAXParseException(failure.getMessage(), ve.getLocator(), ve));
            } catch (SAXException e) {
                // A SAXException thrown by the handler is converted so it can travel through the
                // XPathException-based pipeline.
                throw XPathException.makeXPathException(e);
            }
        }

        public ErrorHandler getErrorHandler() {
            return errorHandler;
        }

        @Override
        public Sequence endReporting() {
            // No summary value is produced at the end of reporting.
            return null;
        }
    }

    /**
     * Return the registered <code>ErrorHandler</code> instance.
     *
     * @return The registered <code>ErrorHandler</code> instance or
     * <code>null</code>.
     * @see #setErrorHandler(org.xml.sax.ErrorHandler)
     */

    public ErrorHandler getErrorHandler() {
        // This branch normally answers, because the constructor and setErrorHandler always install
        // this wrapper.
        InvalidityHandler handler  = pipe.getParseOptions().getInvalidityHandler();
        if (handler instanceof InvalidityHandlerWrappingErrorHandler) {
            ErrorHandler eh = ((InvalidityHandlerWrappingErrorHandler)handler).getErrorHandler();
            return eh == SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER ? null : eh;
        }

        // Return the error handler if it is the default wrapper
        ErrorReporter listener = pipe.getErrorReporter();
        // Fallback via the error reporter. The SchemaFactoryImpl default is mapped to null, so it
        // reads as no handler registered.
        if (listener instanceof SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) {
            ErrorHandler eh = ((SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) listener).getErrorHandler();
            return eh == SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER ? null : eh;
        } else {
            return null;
        }
    }

    /**
     * Sets the {@link org.w3c.dom.ls.LSResourceResolver} to customize resource resolution while in
     * a validation episode.
     *
     * @param resourceResolver A new resource resolver to associate with this <code>Validator</code>
     *                         or <code>null</code>.
     */

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /**
     * Returns the resource resolver registered with this validator.
     *
     * @return The the resource resolver registered with this validator or <code>null</code>.
     */
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * Return the associated Configuration
     * @return the Configuration that was supplied in the constructor
     */

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Look up the value of a property.
     * <p/>
     * The property name is any fully-qualified URI.
     * It is possible for a {@link Validator} to recognize a property name but temporarily
     * be unable to return its value.
     * Some property values may be available only in specific
     * contexts, such as before, during, or after a validation.
     *
     * @param propertyName the URI identifying the interface required
     * @throws SAXNotRecognizedException
     *          If the property name is not recognized.
     * @throws SAXNotSupportedException
     *          If the requested property is not supported.
     * @return The value of the property, or null if not available.
     */
    public Object getProperty(String propertyName)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // The three JAXP names are read from the parser properties in the parse options. Every
        // other name goes to the configuration, and an unknown name surfaces as
        // SAXNotSupportedException.
        switch (propertyName) {
            case "http://javax.xml.XMLConstants/feature/secure-processing":
            case "http://javax.xml.XMLConstants/property/accessExternalDTD":
            case "http://javax.xml.XMLConstants/property/accessExternalSchema":
                return pipe.getParseOptions().getParserProperty(propertyName);
            default:
                try {
                    return pipe.getConfiguration().getConfigurationProperty(propertyName);
                } catch (IllegalArgumentException err) {
                    throw new SAXNotSupportedException(err.getMessage());
                }
        }
    }

    /**
     * Set the value of a property.
     * <p/>
     * The property name is any fully-qualified URI.
     * It is possible for a {@link Validator} to recognize a property name but to be
     * unable to set its value
     * Some property values may be settable only in specific
     * contexts, such as before, during, or after a validation.
     *
     * @param propertyName  the URI identifying the interface required
     * @param object        the value to be set.
     * @throws SAXNotRecognizedException
     *          If the property name is not recognized.
     * @throws SAXNotSupportedException
     *          If the requested property is known, but not supported.
     * @throws NullPointerException When the name is <code>null</code>.
     */
    public void setProperty(String propertyName, Object object)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        switch (propertyName) {
            case "http://javax.xml.XMLConstants/feature/secure-processing":
            case "http://javax.xml.XMLConstants/property/accessExternalDTD":
                // Kept in the pipe's parse options, which validate builds on, so the value applies
                // to later validations.
                pipe.setParseOptions(pipe.getParseOptions().withParserProperty(propertyName, object));
                break;
            case "http://javax.xml.XMLConstants/property/accessExternalSchema":
                // This name is always rejected, whatever the value.
                throw new SAXNotSupportedException();
            default:
                try {
                    pipe.getConfiguration().setConfigurationProperty(propertyName, object);
                } catch (IllegalArgumentException err) {
                    throw new SAXNotSupportedException(err.getMessage());
                }
                break;
        }
    }
}

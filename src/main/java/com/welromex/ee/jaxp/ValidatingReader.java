package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.NamespaceDifferencer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A ValidatingReader is a JAXP SAX parser, which by default wraps a regular Saxon SAXSource parser,
 * except that it validates the XML document as it is being parsed. The validation can be interleaved
 * with other operations such as transformation, without the difficulty of hooking into a SAX pipeline
 * and/or the overheads of constructing a PSVI to hold the result of validation. Indeed, such operations
 * can be performed in a streamable manner.
 *
 * <p>ValidatingReader uses a parser specified using {@link net.sf.saxon.lib.FeatureKeys#SOURCE_PARSER}.</p>
 *
 * <p>Any features or properties supported by the underlying parser may be set using the
 * relevant parser API. Additionally, ValidatingReader accepts settings designed to control
 * Saxon-specific validation features: for example, {@link EnterpriseConfiguration#SCHEMA_VALIDATION_MODE}
 * can be initialized in the same way as when using an Enterprise Configuration, and can be set on the
 * ValidatingReader using the {@link #setProperty} method. Similarly, {@link EnterpriseConfiguration#TOP_LEVEL_ELEMENT}
 * can be used to set a top-level element in the schema to be used for validation.</p>
 *
 */

public class ValidatingReader implements XMLReader {

    /**
     * Only the validating pipeline is installed on this parser. The application's handler is kept
     * separately in contentHandler and sits at the end of that pipeline.
     */
    private final EnterpriseConfiguration config;
    private final XMLReader parser;
    private ContentHandler contentHandler;
    /**
     * Collects every schema document added through setProperty. All of them apply to each later
     * parse.
     */
    private PreparedSchema schema;

    /**
     * Create a ValidatingReader, with a fresh EnterpriseConfiguration
     */

    public ValidatingReader() {
        // Delegates to the constructor that takes the configuration's own source parser as the
        // underlying reader.
        this(new EnterpriseConfiguration());
        schema = new PreparedSchema(getConfiguration());
    }

    /**
     * Create a ValidatingReader, with a specified EnterpriseConfiguration
     *
     * @param config the Configuration to be used
     */

    public ValidatingReader(EnterpriseConfiguration config) {
        this(config, config.getSourceParser());
        schema = new PreparedSchema(config);
    }

    /**
     * Create a ValidatingReader, with a specified EnterpriseConfiguration and underlying parser
     *
     * @param config      the Configuration to be used
     * @param baseReader the underlying parser to be used
     */

    public ValidatingReader(EnterpriseConfiguration config, XMLReader baseReader) {
        this.config = config;
        parser = baseReader;
        schema = new PreparedSchema(config);
    }

    /**
     * The getFeature method determines whether specified feature is
     * turned on or off.
     */

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Names under the Saxon namespace are answered by the configuration and never reach the
        // parser. A known name whose value is not Boolean is still reported as unrecognized.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                Object val = config.getConfigurationProperty(name);
                if (val instanceof Boolean) {
                    return (Boolean) val;
                } else {
                    throw new SAXNotRecognizedException("Feature name " + name + " is recognized, but is not boolean");
                }
            } catch (IllegalArgumentException err) {
                // An unknown configuration name shows up as IllegalArgumentException. It is mapped
                // to the SAX exception the interface declares.
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getFeature(name);
        }
    }

    /**
     * The setFeature method sets the state of a feature. The feature name
     * parameter is any fully qualified URI. If an unknown feature is requested,
     * a SAXNotRecognizedException will be thrown. Some URIs used by Saxon to
     * identify configuration options are also accepted, but the recommended way
     * of setting these is through {@link EnterpriseConfiguration#setConfigurationProperty}.
     *
     * @param name  The feature name, which is an absolute URI.
     * @param value The requested state of the feature (true or false).
     * @throws SAXNotRecognizedException If the requested feature is not known.
     * @throws SAXNotSupportedException  If the requested feature is known but
     *                                   cannot be set by this reader.
     */

    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // Saxon names go to the configuration. The three names tested next are accepted and
        // dropped. Only the remaining names reach the underlying parser.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setBooleanProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://xml.org/sax/features/validation") ||
                name.equals("http://apache.org/xml/features/validation/schema") ||
                name.equals("http://apache.org/xml/features/validation/schema-full-checking")) {
            // ignore
        } else {
            parser.setFeature(name, value);
        }
    }


    /**
     * The getProperty method retrieves the value of a property. The property
     * name parameter is any fully qualified URI. If an unknown property is
     * requested, a SAXNotRecognizedException will be thrown. Some URIs used
     * by Saxon to identify configuration options are also accepted, but the
     * recommended way of querying these is through
     * {@link EnterpriseConfiguration#getConfigurationProperty}.
     *
     * @param name The property name, which is an absolute URI.
     * @throws SAXNotRecognizedException If the requested property is not known.
     * @throws SAXNotSupportedException  If the requested property is known but
     *                                   its value is not supported.
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getProperty(name);
        }
    }

    /**
     * The setProperty method sets the value of a property. The property name
     * parameter is any fully qualified URI. If an unknown property is requested,
     * a SAXNotRecognizedException will be thrown. Some URIs used by Saxon to
     * identify configuration options are also accepted, but the recommended way
     * of setting these is through {@link EnterpriseConfiguration#setConfigurationProperty}.
     *
     * @param name The property name, which is an absolute URI.
     * @param value The desired value of the property (protocol and class dependent).
     * @throws SAXNotRecognizedException If the requested property is not known.
     * @throws SAXNotSupportedException  If the requested property is known but
     *                                   its value cannot be queried by this reader.
     */

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Saxon names change the shared configuration, so they also affect anything else using it.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // The value must be a String holding the schema's system ID; any other type fails
                // the cast. Each call compiles one more document into the same schema, with a new
                // SchemaCompiler and error reporter.
                schema.addSchemaSource(new StreamSource((String) value), config.makeErrorReporter(), new SchemaCompiler(config));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // The value must be "namespace location". A result of 0 or less rejects a value with
            // no space as well as one that begins with a space.
            int s = value.toString().indexOf(' ');
            if (s <= 0) {
                throw new SAXNotSupportedException("Value of property " + name +
                        " contains no space. Value should contain namespace URI and schema location URI, space-separated.");
            }
            // Only the text after the first space is used, and the namespace part is discarded.
            // For example "urn:x a.xsd" has its space at index 5, so the location is "a.xsd".
            String locationURI = value.toString().substring(s + 1);
            try {
                schema.addSchemaSource(new StreamSource(locationURI), config.makeErrorReporter(), new SchemaCompiler(config));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }

        } else {
            // Other parser properties pass straight through to the underlying parser.
            parser.setProperty(name, value);
        }
    }

    /**
     * Allow an application to register an entity resolver.
     *
     * <p>If the application does not register an entity resolver, the
     * XMLReader will perform its own default resolution.</p>
     *
     * <p>Applications may register a new or different resolver in the
     * middle of a parse, and the SAX parser must begin using the new
     * resolver immediately.</p>
     *
     * @param resolver The entity resolver.
     * @see #getEntityResolver
     */

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    /**
     * Return the current entity resolver.
     *
     * @return The current entity resolver, or null if none
     *         has been registered.
     * @see #setEntityResolver
     */

    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }

    /**
     * Allow an application to register a DTD event handler.
     *
     * <p>If the application does not register a DTD handler, all DTD
     * events reported by the SAX parser will be silently ignored.</p>
     *
     * <p>Applications may register a new or different handler in the
     * middle of a parse, and the SAX parser must begin using the new
     * handler immediately.</p>
     *
     * @param handler The DTD handler.
     * @see #getDTDHandler
     */

    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    /**
     * Return the current DTD handler.
     *
     * @return The current DTD handler, or null if none
     *         has been registered.
     * @see #setDTDHandler
     */

    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }

    /**
     * Allow an application to register a content event handler.
     *
     * <p>If the application does not register a content handler, all
     * content events reported by the SAX parser will be silently
     * ignored.</p>
     *
     * <p>Applications may register a new or different handler in the
     * middle of a parse, and the SAX parser must begin using the new
     * handler immediately.</p>
     *
     * @param handler The content handler.
     * @see #getContentHandler
     */

    public void setContentHandler(ContentHandler handler) {
        // Stored only. The handler is wired in by setValidator when parse is called, so a change
        // made during a parse applies from the next parse.
        contentHandler = handler;
    }

    /**
     * Return the current content handler.
     *
     * @return The current content handler, or null if none
     *         has been registered.
     * @see #setContentHandler
     */

    public ContentHandler getContentHandler() {
        // Returns the application's handler, not the ReceivingContentHandler that parse installs
        // on the underlying parser.
        return contentHandler;
    }

    /**
     * Allow an application to register an error event handler.
     *
     * <p>If the application does not register an error handler, all
     * error events reported by the SAX parser will be silently
     * ignored; however, normal processing may not continue.  It is
     * highly recommended that all SAX applications implement an
     * error handler to avoid unexpected bugs.</p>
     *
     * <p>Applications may register a new or different handler in the
     * middle of a parse, and the SAX parser must begin using the new
     * handler immediately.</p>
     *
     * @param handler The error handler.
     * @see #getErrorHandler
     */

    public void setErrorHandler(ErrorHandler handler) {
        // setValidator also reads this handler at parse time to report validation errors. It must
        // therefore be registered before parse to receive them.
        parser.setErrorHandler(handler);
    }

    /**
     * Return the current error handler.
     *
     * @return The current error handler, or null if none
     *         has been registered.
     * @see #setErrorHandler
     */

    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }


    /**
     * Get the EnterpriseConfiguration in use with this ValidatingReader.
     *
     * @return the Configuration object in use
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Parse an XML document.
     *
     * <p>The application can use this method to instruct the XML
     * reader to begin parsing an XML document from any valid input
     * source (a character stream, a byte stream, or a URI).</p>
     *
     * <p>Applications may not invoke this method while a parse is in
     * progress (they should create a new XMLReader instead for each
     * nested XML document).  Once a parse is complete, an
     * application may reuse the same XMLReader object, possibly with a
     * different input source.</p>
     *
     * @param input The input source for the top-level of the
     *              XML document.
     * @throws IOException       An IO exception from the parser,
     *                           possibly from a byte stream or character stream
     *                           supplied by the application.
     * @throws SAXException      Any SAX exception, possibly
     *                           wrapping another exception.
     * @see org.xml.sax.InputSource
     */

    public void parse(InputSource input)
            throws IOException, SAXException {
        // The validating pipeline must replace the parser's content handler before parsing starts,
        // or events would bypass validation. The system ID may be null if the InputSource has
        // none.
        setValidator(input.getSystemId());
        parser.parse(input);
    }

    /**
      * Parse an XML document from a system identifier (URI).
      *
      * <p>This method is a shortcut for the common case of reading a
      * document from a system identifier.  It is the exact
      * equivalent of the following:</p>
      *
      * <pre>
      * parse(new InputSource(systemId));
      * </pre>
      *
      * <p>If the system identifier is a URL, it must be fully resolved
      * by the application before it is passed to the parser.</p>
      *
      * @param systemId The system identifier (URI).
      * @throws IOException       An IO exception from the parser,
      *                           possibly from a byte stream or character stream
      *                           supplied by the application.
      * @throws SAXException      Any SAX exception, possibly
      *                           wrapping another exception.
      */

     public void parse(String systemId)
             throws IOException, SAXException {
         // Same ordering as parse(InputSource): build the validator first, then parse.
         setValidator(systemId);
         parser.parse(systemId);
     }

    /**
     * Set the validator up
     *
     */

    private void setValidator(String systemId) {
        // A new pipeline is built for every parse, so configuration and handler changes made
        // between parses take effect.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // Marks this pipeline's host language as XML Schema.
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // Validation errors go to the error handler the underlying parser has at this moment. A
        // later setErrorHandler does not reach this parse.
        pipe.setErrorReporter(new SchemaFactoryImpl.ErrorReporterWrappingErrorHandler(parser.getErrorHandler()));
        Receiver output;
        if (contentHandler == null) {
            // With no content handler, validated events are discarded, but validation still runs
            // and errors are still reported.
            output = new Sink(pipe);
        } else {
            ContentHandlerProxy chp = new ContentHandlerProxy(contentHandler);
            chp.setPipelineConfiguration(pipe);
            // The NamespaceDifferencer sits in front of the ContentHandlerProxy that feeds the
            // application's SAX handler.
            output = new NamespaceDifferencer(chp);
        }

        // The mode is LAX only when the configuration says LAX. Every other setting, including
        // strip or preserve, becomes STRICT, so this reader always validates. The top-level
        // element and type come from the configuration's parse options. No whitespace is stripped
        // from any element.
        ParseOptions options = pipe.getParseOptions()
                .withCheckEntityReferences(true)
                .withSchemaValidationMode(config.getSchemaValidationMode()==Validation.LAX ? Validation.LAX : Validation.STRICT)
                .withTopLevelElement(config.getParseOptions().getTopLevelElement())
                .withTopLevelType(config.getParseOptions().getTopLevelType())
                .withSpaceStrippingRule(NoElementsSpaceStrippingRule.INSTANCE);

        // The document validator checks incoming events against the collected schema and forwards
        // them to output.
        Receiver receiver = schema.getDocumentValidator(output, systemId, options, null);

        // Converts the parser's SAX events into Receiver events for the validator. It shares the
        // output's pipeline configuration.
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setPipelineConfiguration(output.getPipelineConfiguration());
        rch.setReceiver(receiver);

        // Replaces whatever content handler the parser had. A handler set directly on the
        // underlying parser is overwritten on every parse.
        parser.setContentHandler(rch);

    }


}

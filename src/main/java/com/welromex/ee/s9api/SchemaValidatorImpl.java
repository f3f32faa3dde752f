package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ErrorReporterToListener;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsdSchema;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationParams;

/**
 * This is an s9api-oriented implementation of an XML Schema validator.
 */
public class SchemaValidatorImpl extends SchemaValidator {

    private final Processor processor;
    private final XsdSchema schema;
    private boolean lax;
    private InvalidityHandler invalidityHandler;
    private Destination destination;
    private QName documentElementName;
    private SchemaType documentElementType;
    private boolean expandAttributeDefaults = true;
    private boolean useXsiSchemaLocation;
    private boolean keepStatistics;
    private ValidationStatistics latestStatistics = null;
    private final GlobalParameterSet suppliedParams = new GlobalParameterSet();
    /**
     * Defaults to the processor count at construction. validateMultiple raises values below 1 to
     * 1, and forces 1 when multithreading is not allowed.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors();

    public SchemaValidatorImpl(Processor processor, XsdSchema schema) {
        this.processor = Objects.requireNonNull(processor);
        this.schema = Objects.requireNonNull(schema);
        // Read from the configuration once, at construction. Later changes to the processor's
        // feature do not reach this validator.
        useXsiSchemaLocation = processor.getConfigurationProperty(Feature.USE_XSI_SCHEMA_LOCATION);
        // The default handler wraps a reporter obtained from the configuration when the validator
        // is created.
        invalidityHandler = new InvalidityHandlerWrappingErrorReporter(processor.getUnderlyingConfiguration().makeErrorReporter());
    }

    /**
     * Get the XML Schema object used for validation
     *
     * @return the validation schema
     */
    @Override
    public XsdSchema getSchema() {
        return schema;
    }

    /**
     * Determine whether lax validation is requested. If schema validation is lax, then when elements
     * or attributes have no schema declaration a warning is avoided, otherwise failure is reported.
     * If validation is lax, then when an element or attribute has a registered schema declaration, it
     * must be valid against that declaration.
     *
     * @param lax set to true if lax schema validation is required
     */
    @Override
    public void setLax(boolean lax) {
        this.lax = lax;
    }

    /**
     * Say whether lax validation is requested. If schema validation is lax, then when elements
     * or attributes have no schema declaration a warning is avoided, otherwise failure is reported.
     * If validation is lax, then when an element or attribute has a registered schema declaration, it
     * must be valid against that declaration.
     *
     * @return true if lax schema validation is required
     */
    @Override
    public boolean isLax() {
        return lax;
    }

    /**
     * Set the error listener (Equivalent to {@link #setInvalidityHandler})
     *
     * @param listener the ErrorListener to be used
     */
    @Override
    public void setErrorListener(ErrorListener listener) {
        invalidityHandler = new InvalidityHandlerWrappingErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        // A listener is returned when the handler wraps a listener directly, or wraps a reporter
        // that itself forwards to a listener. Every other kind of handler gives null.
        if (invalidityHandler instanceof InvalidityHandlerWrappingErrorListener) {
            return ((InvalidityHandlerWrappingErrorListener) invalidityHandler).getErrorListener();
        } else if (invalidityHandler instanceof InvalidityHandlerWrappingErrorReporter) {
            ErrorReporter reporter = ((InvalidityHandlerWrappingErrorReporter)invalidityHandler).getErrorReporter();
            if (reporter instanceof ErrorReporterToListener) {
                return ((ErrorReporterToListener) reporter).getErrorListener();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * <p>Request that a validation report is created for the validation outcome,
     * written to a specified destination.</p>
     *
     * <p>This is an alternative to using {@link #setInvalidityHandler}; the invalidity handler
     * is replaced by a report generator.</p>
     *
     * <p>The caller is responsible for supplying a suitably configured
     * {@link Destination} object, for example, to generate the result
     * as a source file, or to post-process it in a pipeline.</p>
     *
     * @param destination the destination of the validation report (constructed by user code)
     * @throws SaxonApiException if the supplied destination cannot be configured or opened
     */
    @Override
    public void setValidityReporting(Destination destination) throws SaxonApiException {
        // Replaces any earlier invalidity handler. The cast requires the configuration to produce
        // the enterprise report generator; anything else throws ClassCastException.
        invalidityHandler = processor.getUnderlyingConfiguration().createValidityReporter();
        ((InvalidityReportGeneratorEE)invalidityHandler).setDestination(destination);
    }

    /**
     * Get the InvalidityHandler used for validation errors
     *
     * @return the InvalidityHandler that will be used; returns null if none has been set
     */
    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Specify an {@link InvalidityHandler} to be used for reporting validation errors
     *
     * @param handler the InvalidityHandler to be used. The validation process calls
     *                this object's {@link net.sf.saxon.lib.InvalidityHandler#startReporting} method,
     *                then calls its {@link net.sf.saxon.lib.InvalidityHandler#reportInvalidity}
     *                method for each validity error encountered, and finally calls
     *                {@link net.sf.saxon.lib.InvalidityHandler#endReporting} method.
     */
    @Override
    public void setInvalidityHandler(InvalidityHandler handler) {
        this.invalidityHandler = handler;
    }

    /**
     * Request collection of statistics
     *
     * @param collect true if statistics are to be collected
     */
    @Override
    public void setCollectStatistics(boolean collect) {
        this.keepStatistics = collect;
        // Changing the setting discards statistics from the previous run, so
        // reportValidationStatistics writes nothing until the next validation.
        latestStatistics = null;
    }

    /**
     * Ask whether collection of statistics has been requested
     *
     * @return true if statistics are being collected
     */
    @Override
    public boolean isCollectStatistics() {
        return keepStatistics;
    }

    /**
     * Write a report of validation statistics for the most recent validation episode. This is possible
     * only if statistics collection has been requested using {@link #setCollectStatistics}; otherwise
     * nothing is written.
     *
     * @param destination the destination for the statistics report.
     * @throws SaxonApiException if serialization fails.
     */

    @Override
    public void reportValidationStatistics(Destination destination) throws SaxonApiException {
        if (latestStatistics != null) {
            latestStatistics.report(processor, destination);
        }
    }

    /**
     * Say whether the validator should recognize schema location hints appearing in the
     * source document, in the form of xsi:schemaLocation and xsi:noNamespaceSchemaLocation
     * attributes. The default is taken from the configuration.
     *
     * @param recognize true if recognition of schema location hints is required.
     */

    @Override
    public void setUseXsiSchemaLocation(boolean recognize) {
        this.useXsiSchemaLocation = recognize;
    }

    /**
     * Ask whether the validator should recognize schema location hints appearing in the
     * source document, in the form of xsi:schemaLocation and xsi:noNamespaceSchemaLocation
     * attributes.
     *
     * @return true if recognition of schema location hints is required
     */

    @Override
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    /**
     * Set the destination for the validation results
     *
     * @param destination the destination for the validation results
     */

    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * Get the destination for the validation results
     *
     * @return the destination for the validation results
     */

    @Override
    public Destination getDestination() {
        return destination;
    }

    /**
     * Set the name of the required top-level element. This is used to check the validity of the document
     * against a specific named element declaration in the schema, otherwise the document will be
     * validated against any global element declaration with the same name. If no top-level element
     * is specified, the document must use an element whose name is a global element declaration in
     * the schema.
     *
     * @param name the qualified name of the required top-level element, or null to unset the property
     */

    @Override
    public void setDocumentElementName(QName name) {
        documentElementName = name;
    }

    /**
     * Get the name of the required top-level element.
     *
     * @return the qualified name of the required top-level element, or null if no name has been set.
     */

    @Override
    public QName getDocumentElementName() {
        return documentElementName;
    }

    /**
     * Set the name of the required type for the top-level element. This can be used to perform a
     * validation against a specific named type for the top-level element.
     *
     * @param name the qualified name of the required type of the top-level element
     * @throws SaxonApiException
     *          if the type name is not known to the schema
     */

    @Override
    public void setDocumentElementTypeName(QName name) throws SaxonApiException {
        // The type is resolved at once against this validator's schema. A failed lookup still
        // overwrites any earlier type with null before throwing.
        documentElementType = schema.getUnderlyingSchema().getSchemaType(name.getStructuredQName());
        if (documentElementType == null) {
            throw new SaxonApiException("Unknown type " + name.getClarkName());
        }
    }

    /**
     * Get the name of the required type for the top-level element.
     *
     * @return the qualified name of the required type of the top-level element, or null if no name
     *         has been set.
     */

    @Override
    public QName getDocumentElementTypeName() {
        if (documentElementType == null) {
            return null;
        } else {
            return new QName(documentElementType.getStructuredQName());
        }
    }

    /**
     * Get the required type of the top-level element, if supplied
     *
     * @return the supplied type of the top-level element, or null if no type has been specified
     */

    @Override
    protected SchemaType getDocumentElementType() {
        return documentElementType;
    }

    /**
     * Say whether default values defined in the schema (for elements and attributes) are to be expanded,
     * that is, whether system will add a default value as the typed value of a node in the case of an element
     * or attribute that is empty.
     *
     * @param expand true if defaults are to be expanded during validation
     */

    @Override
    public void setExpandAttributeDefaults(boolean expand) {
        expandAttributeDefaults = expand;
    }

    /**
     * Say whether default values defined in the schema (for elements and attributes) are to be expanded,
     * that is, whether system will add a default value as the typed value of a node in the case of an element
     * or attribute that is empty.
     *
     * @return true if default values are to be expanded during validation.
     */
    @Override
    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }


    /**
     * Set the value of a schema parameter
     *
     * @param name  The name of the schema parameter, as a QName
     * @param value The value of the parameter, or null to clear any existing value
     */

    @Override
    public void setParameter(QName name, XdmValue value) {
        try {
            // Values are materialized when set, so evaluation errors surface from this setter as
            // an unchecked exception. A null value is stored to clear the parameter.
            suppliedParams.put(name.getStructuredQName(), value == null ? null : value.getUnderlyingValue().materialize());
        } catch (XPathException e) {
            throw new SaxonApiUncheckedException(e);
        }
    }

    /**
     * Get the value that has been set for a schema parameter
     *
     * @param name The name of the schema parameter, as a QName
     * @return the value that has been set, or null if none has been set
     */

    @Override
    public XdmValue getParameter(QName name) {
        GroundedValue value = suppliedParams.get(name.getStructuredQName());
        return value == null ? null : XdmValue.wrap(value);
    }

    /**
     * Get the assembled {@link ValidationParams} object, which can then be passed to the
     * validator to supply the values of external variables defined in that schema. This method
     * is intended for internal use, and it should not normally be necessary for the user to call it.
     */

    @Override
    public ValidationParams getValidationParameters() throws SaxonApiException {
        try {
            // Only parameters the schema declares are converted. Values supplied under other names
            // are not passed on.
            return convertParams(suppliedParams, ((PreparedSchema) schema.getUnderlyingSchema()).getGlobalParams());
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Set the desired number of validation threads. This is used only when validating
     * in parallel with {@link #validateMultiple(Iterable)}. If unset, the default
     * value is equal to {@code Runtime.getRuntime().availableProcessors()}.
     * @param tc the number of threads to use.
     */

    public void setThreadCount(int tc) {
        // No range check is done here. Values below 1 are corrected only when validateMultiple
        // runs.
        threadCount = tc;
    }

    /**
     * <p>Validate an iterable collection of source documents.</p>
     * <p>This is primarily recommended for situations where there are a large number of source documents to
     * validate and that you'd like to validate your documents quickly. The number of validation threads to use can be
     * set using the {@link #setThreadCount} method. If not set, then this defaults to the number of available processors
     * according to a call to {@link Runtime#availableProcessors()}.</p>
     * <p>A destination specified using {@link #setDestination(Destination)} is not allowed. If validity reporting
     * has been requested, a report is generated for each document, and the reports are combined into a single
     * document written to the report destination.</p>
     *
     * @param sources The iterable collection of sources to validate.
     * @throws SaxonApiException if the validation cannot be completed
     * @throws IllegalStateException if use of destination has been requested.
     */
    @Override
    public void validateMultiple(Iterable<Source> sources) throws SaxonApiException {
        EnterpriseConfiguration config = (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
        // Both adjustments write back to the field, so the reduced count stays in force for later
        // calls.
        if (!config.getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            threadCount = 1;
        }
        if (threadCount < 1) {
            threadCount = 1;
        }

        // Each task would otherwise ask this one destination for its own receiver.
        if (destination != null) {
            throw new IllegalStateException("Cannot validate multiple documents when destination is set externally");
        }

        Destination reportDestination = null;
        ReportList reportDocs = new ReportList();
        // Only a report generator has a destination into which the combined report can be written.
        // With any other non-null handler, per-document reports are still built in
        // doParallelValidation but are not written out.
        if (invalidityHandler instanceof InvalidityReportGeneratorEE) {
            reportDestination = ((InvalidityReportGeneratorEE) invalidityHandler).getDestination();
        }

        // This returns only after every task has ended, or else throws. So by the time the
        // combined report is written below, reportDocs holds each document's report.
        doParallelValidation(sources, config, reportDocs);

        // Now we've finished, let's combine all the collected messages
        Location loc = Loc.NONE;
        if (reportDestination != null) {
            Receiver receiver = reportDestination.getReceiver(config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
            try {
                // The output is one validation-reports element in the report namespace, declared
                // as the default namespace, wrapping the root of every per-document report.
                receiver.open();
                receiver.startDocument(ReceiverOption.NONE);
                // Start output element
                receiver.startElement(new FingerprintedQName("", InvalidityReportGenerator.REPORT_NS, "validation-reports"), Untyped.INSTANCE, EmptyAttributeMap.INSTANCE, NamespaceMap.of("", InvalidityReportGenerator.REPORT_NS), loc, ReceiverOption.NONE);
                // Go through and add all the individual root element nodes
                for (XdmNode node : reportDocs) {
                    // The report's document node is skipped and only its children are copied into
                    // the wrapper. Reports appear in the order tasks finished, not the order of
                    // the sources.
                    for (XdmNode de : node.children()) {
                        // Copy subtree
                        de.getUnderlyingNode().copy(receiver, ReceiverOption.NONE, loc);
                    }
                }
                // End output element
                receiver.endElement();
                receiver.endDocument();
                receiver.close();
            } catch (XPathException e) {
                throw new SaxonApiException(e);
            }
        }
    }

    private void doParallelValidation(Iterable<Source> sources, EnterpriseConfiguration config, ReportList reportDocs) throws SaxonApiException {
        Outcome<Boolean> outcome;
        InvalidityReportGeneratorEE singleReporter = null;
        Action completionAction = null;
        BlockingQueue<Future<Outcome<Boolean>>> queue = new LinkedBlockingQueue<>();
        // The pool size is the thread count as adjusted by validateMultiple.
        ExecutorService executorService = config.getMultithreadingFactory().makeExecutorService(threadCount);


        // Go through each source and submit individual validation tasks to the executor service. If we have an invalidity handler,
        // we need to generate a report for _each_ document validated. We can then combine the results at the end.

        for (final Source source : sources) {
            final Action action;
            // With no invalidity handler, tasks run with a null handler and no per-document report
            // is made.
            if (invalidityHandler == null) {
                completionAction = null;
            } else {
                XdmDestination dest = new XdmDestination();
                // Each document gets a new generator writing to its own XdmDestination, so
                // concurrent tasks share no report state. The validator's own handler is not used
                // by the tasks.
                singleReporter = (InvalidityReportGeneratorEE) processor.getUnderlyingConfiguration().createValidityReporter();
                singleReporter.setDestination(dest);
                InvalidityReportGeneratorEE singleReportHandler = singleReporter;
                // A configuration version of 11 is reported as "1.1"; anything else is reported as
                // "1.0".
                singleReporter.setXsdVersion(processor.getUnderlyingConfiguration().getXsdVersion() == Configuration.XSD11 ? "1.1" : "1.0");
                try {
                    // The report is opened on the submitting thread, before the task is queued.
                    singleReporter.startReporting(source.getSystemId());
                } catch (XPathException e) {
                    e.printStackTrace();
                }
                // Closing the report and adding it to the list happen in the task's finally block,
                // so a document that fails to parse still contributes its report.
                action = () -> {
                    singleReportHandler.endReporting();
                    reportDocs.add(((XdmDestination)singleReportHandler.getDestination()).getXdmNode());
                };
                completionAction = action;
            }

            // These are copied into effectively final locals for the lambda to capture, because
            // completionAction and singleReporter are reassigned on every iteration.
            final Action action1 = completionAction;
            final InvalidityHandler handler = singleReporter;
            Future<Outcome<Boolean>> result = executorService.submit(() -> {
                Outcome<Boolean> outcome1 = new Outcome<>(Boolean.TRUE);
                try {
                    // Each task builds its own Controller and pipeline, so no pipeline state is
                    // shared between threads.
                    Controller controller = new Controller(config);
                    controller.getExecutable().setSchemaAware(true);
                    PipelineConfiguration pipe = controller.makePipelineConfiguration();
                    pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
                    pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

                    // Parameters here are converted against the configuration's declared schema
                    // parameters, whereas getReceiver uses the schema's global params. No
                    // statistics recipient is set, so parallel runs collect no statistics.
                    ParseOptions options = new ParseOptions()
                            .withCheckEntityReferences(true)
                            .withSchema(schema.getUnderlyingSchema())
                            .withValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()))
                            .withInvalidityHandler(handler)
                            .withCheckEntityReferences(true)
                            .withExpandAttributeDefaults(expandAttributeDefaults)
                            .withSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT)
                            .withSpaceStrippingRule(NoElementsSpaceStrippingRule.INSTANCE)
                            .withTopLevelType(documentElementType);
                    if (documentElementName != null) {
                        options = options.withTopLevelElement(new StructuredQName(documentElementName.getPrefix(), documentElementName.getNamespaceUri(),
                                                                                  documentElementName.getLocalName()));
                    }
                    pipe.setParseOptions(options);

                    // validateMultiple refuses a non-null destination, so on this path the
                    // validated events always go to a Sink.
                    Receiver output = destination == null ? new Sink(pipe) : destination.getReceiver(pipe, null);

                    output.setPipelineConfiguration(pipe);

                    Receiver receiver = schema.getUnderlyingSchema().getDocumentValidator(
                            output, source.getSystemId(), options, null);

                    // Only parse or setup failures reach the catch below and become the task's
                    // outcome.
                    Sender.send(source, receiver, options);
                } catch (XPathException | SaxonApiException e) {
                    // record the failure; a failure of the completion action below takes precedence
                    outcome1 = new Outcome<>(e);
                } finally {
                    // The completion action runs even after a failure. If it throws, its exception
                    // replaces the outcome recorded above.
                    if (action1 != null) {
                        try {
                            action1.doAction();
                        } catch (XPathException e) {
                            outcome1 = new Outcome<>(e);
                        }
                    }

                }
                return outcome1;
            });
            // Add the outcome future to our list for reference later
            queue.add(result);
        }
        // Tasks already queued still run, but no new tasks are accepted. awaitTermination relies
        // on this to return.
        executorService.shutdown();
        // Waits up to 24 hours. On interruption the running tasks are told to stop and the result
        // is false.
        boolean finish = tryToFinish(executorService);
        if (!finish) {
            throw new SaxonApiException("Some validation task(s) failed to complete within 24 hours");
        }
        for (Future<Outcome<Boolean>> futureOutcome: queue) {
            try {
                outcome = futureOutcome.get();
                Exception ex = outcome.getException();
                // Outcomes holding an XPathException are not rethrown. The first other exception
                // aborts the loop, so later futures are not examined.
                if (ex != null && !(ex instanceof XPathException)) {
                    // We're only interested in non-XPathExceptions
                    throw new SaxonApiException(ex);
                }
            } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
                throw new SaxonApiException(e);
            }

        }
    }

    // Collects the per-document reports; add() is synchronized because validation tasks run concurrently.
    private static class ReportList implements Iterable<XdmNode> {
        /**
         * Iteration takes no lock. It happens only after the executor has terminated, when no task
         * can still call add.
         */
        private final List<XdmNode> backing = new ArrayList<>();

        public synchronized void add(XdmNode node) {
            backing.add(node);
        }

        @Override
        public Iterator<XdmNode> iterator() {
            return backing.iterator();
        }

    }

    /**
     * This takes a threadpool and tries to either:
     * <ol>
     *     <li>Allow all tasks to complete within 24 hours</li>
     *     <li>Interrupt execution of all currently running tasks</li>
     * </ol>
     * <p>It returns {@code true} when all tasks have completed, {@code false} otherwise.</p>
     * @param executorService The ExecutorService we want to check.
     * @return {@code true} when all tasks have finished, {@code false} if tasks were interrupted before finishing.
     */
    private boolean tryToFinish(ExecutorService executorService) {
        boolean result = false;
        try {
            result = executorService.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            executorService.shutdownNow(); // tell all tasks to interrupt
            Thread.currentThread().interrupt(); // do an interrupt on ourself too.
        }
        return result;
    }

    /**
     * Validate an XML document, reporting validity errors to the {@link InvalidityHandler}, if one is set.
     *
     * <p>If a {@link Destination} has been set, the post-schema-validation infoset (PSVI) of the document,
     * in the form of an augmented data model, is written to it.</p>
     *
     * <p>Some errors are generated during the preparation of the schema; these are thrown immediately,
     * rather than being deferred until validation time.</p>
     *
     * @param source the XML document to be validated
     * @throws SaxonApiException       if the supplied document is not well-formed XML, or
     *                                 if validation could not be started,
     *                                 or if the output document cannot be constructed. Validation errors do not cause a SaxonApiException
     *                                 to be thrown: they are notified to the registered {@link InvalidityHandler}
     */

    @Override
    public void validate(Source source) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();

        // Building the receiver replaces latestStatistics when statistics are on, so the
        // statistics belong to this call.
        final Receiver receiver = getReceiver(config, source.getSystemId());
        boolean parsed = false;
        try {
            // The report generator is given the configuration's XSD version, not the version a
            // schema manager may have compiled with.
            if (invalidityHandler instanceof InvalidityReportGenerator) {
                ((InvalidityReportGenerator) invalidityHandler).setXsdVersion(
                        config.getXsdVersion() == Configuration.XSD11 ? "1.1" : "1.0");
            }

            // These options carry only the schema. All other validation settings were built into
            // the receiver by getReceiver.
            ParseOptions options = new ParseOptions().withSchema(schema.getUnderlyingSchema());
            Sender.send(source, receiver, options);
            parsed = true;
        } catch (QuitParsingException e) {
            // do nothing
            parsed = true;
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        } finally {
            // The report is closed whether parsing succeeded, stopped early or failed. An error
            // while closing is thrown only when no other exception is being propagated.
            if (invalidityHandler != null) {
                try {
                    invalidityHandler.endReporting();
                } catch (XPathException e) {
                    if (parsed) {
                        throw new SaxonApiException(e);
                    }
                }
            }
        }
    }

    protected ValidationParams convertParams(GlobalParameterSet suppliedParams, Collection<GlobalParam> declaredParams)
            throws XPathException {
        ValidationParams vp = new ValidationParams();
        // A separate Controller supplies the dynamic context for converting supplied values to the
        // declared types.
        XPathContext context = new Controller(processor.getUnderlyingConfiguration()).newXPathContext();
        for (GlobalParam cp : declaredParams) {
            GroundedValue value = suppliedParams.convertParameterValue(cp.getVariableQName(), cp.getRequiredType(), 31, context);
            // Declared parameters with no supplied value are left out of the result.
            if (value != null) {
                vp.put(cp.getVariableQName(), value);
            }
        }
        return vp;
    }

    /**
     * Get a Receiver which can be used to supply a sequence of SAX-like events to be validated.
     *
     * @param pipe   The pipeline configuration; only its Configuration is used.
     * @param params not used
     * @return a Receiver that expects to receive a sequence of events representing the content
     * of a document. The Receiver takes responsibility for any necessary validation.
     * @throws SaxonApiException if the Receiver cannot be obtained
     */

    @Override
    public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException {
        // Only the pipe's configuration is used. The system id passed on is null, and params are
        // ignored.
        return getReceiver(pipe.getConfiguration(), null);
    }

    private Receiver getReceiver(Configuration config, String systemId) throws SaxonApiException {
        Controller controller = new Controller(config);
        Executable exec = controller.getExecutable();
        PackageData pack = new PackageData(config);
        pack.setLocalLicenseId(((PreparedSchema) schema.getUnderlyingSchema()).getLocalLicenseId());
        pack.setSchemaAware(true);
        exec.setTopLevelPackage(pack);
        exec.setSchemaAware(true);
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

        // Starts from the pipeline's existing parse options and overrides them. Whitespace is
        // never stripped from any element.
        ParseOptions options = pipe.getParseOptions()
                .withCheckEntityReferences(true)
                .withExpandAttributeDefaults(expandAttributeDefaults)
                .withSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT)
                .withSpaceStrippingRule(NoElementsSpaceStrippingRule.INSTANCE)
                .withTopLevelType(documentElementType)
                .withInvalidityHandler(invalidityHandler);

        if (documentElementName != null) {
            options = options.withTopLevelElement(new StructuredQName(documentElementName.getPrefix(), documentElementName.getNamespaceUri(),
                                                                      documentElementName.getLocalName()));
        }
        try {
            options = options.withValidationParams(convertParams(suppliedParams, ((PreparedSchema) schema.getUnderlyingSchema()).getGlobalParams()));
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }

        options = options.withCheckEntityReferences(true);
        // A new statistics object is made for each receiver, so each validation replaces the
        // previous figures.
        if (keepStatistics) {
            latestStatistics = new ValidationStatistics();
            options = options.withValidationStatisticsRecipient(latestStatistics.getRecipient());
        }
        pipe.setParseOptions(options);

        // With a destination, output goes to a receiver built with the default serialization
        // properties. Otherwise the events are discarded into a Sink.
        Receiver output = destination == null ? new Sink(pipe) :
                destination.getReceiver(pipe, config.obtainDefaultSerializationProperties());
        output.setPipelineConfiguration(pipe);

        return schema.getUnderlyingSchema().getDocumentValidator(output, systemId, options, null);

    }

    /**
     * Close this SchemaValidator. This indicates that no more documents will be validated and
     * ensures that any resources associated with the SchemaValidator are released.
     *
     * @throws SaxonApiException if an error occurs while closing the SchemaValidator
     */
    @Override
    public void close() throws SaxonApiException {
        // After close, later validations send their output to a Sink unless a new destination is
        // set.
        if (destination != null) {
            destination.close();
            destination = null;
        }
    }

}

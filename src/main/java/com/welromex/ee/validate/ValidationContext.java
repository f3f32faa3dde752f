package com.welromex.ee.validate;

import com.welromex.ee.schema.PreparedSchema;

import java.util.Map;
import java.util.TreeMap;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * A ValidationContext holds the state of one validation episode that is shared by all the stages
 * of the validation pipeline: the schema in use, the invalidity handler and the count of errors,
 * and the collaborating components (constraint checker, attribute inheritor, assertion tree
 * builder). Because it is also the ConversionRules used to validate simple values, facets such as
 * assertions can reach the validation parameters and the controller through it.
 */

public class ValidationContext extends ConversionRules {

    private PreparedSchema schema;
    private Controller controller;
    private ValidationParams validationParams;
    private Location initiatingLocation;
    private int errorLimit;
    private String errorCode;
    private InvalidityHandler invalidityHandler;
    private ConstraintChecker constraintChecker;
    private AttributeInheritor attributeInheritor;
    private SchemaType xsiType;
    private int errorCount = 0;
    private boolean ended = false;
    private ValidationStatisticsRecipient statisticsRecipient;
    private final Map<String, Integer> usage = new TreeMap<>();

    /**
     * Create a ValidationContext
     *
     * @param rules the conversion rules of the configuration, which this context copies
     */

    public ValidationContext(ConversionRules rules) {
        copyFrom(rules);
    }

    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Set the schema against which validation takes place. It changes during validation when
     * xsi:schemaLocation hints cause further schema documents to be loaded.
     *
     * @param schema the schema
     */

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public void setValidationParams(ValidationParams params) {
        this.validationParams = params;
    }

    /**
     * Ask whether validation parameters (saxon:param in the schema) have been supplied
     *
     * @return true if there is at least one validation parameter
     */

    public boolean hasValidationParams() {
        return validationParams != null && !validationParams.isEmpty();
    }

    /**
     * Set the location of the instruction or expression that initiated validation, if any.
     * It is used as the location of errors that have no location of their own.
     *
     * @param location the initiating location, or null
     */

    public void setInitiatingLocation(Location location) {
        this.initiatingLocation = location;
    }

    /**
     * Set the maximum number of errors reported before validation is abandoned
     *
     * @param limit the error limit; zero or less means no limit
     */

    public void setErrorLimit(int limit) {
        this.errorLimit = limit;
    }

    /**
     * Set the error code used for validation errors, which depends on the host language that
     * requested validation
     *
     * @param code the local part of the error code, or null to use the default
     */

    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    public void setInvalidityHandler(InvalidityHandler handler) {
        this.invalidityHandler = handler;
    }

    /**
     * Set the ConstraintChecker of the pipeline, which checks identity constraints
     *
     * @param checker the ConstraintChecker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        this.constraintChecker = checker;
    }

    public ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    public void setAttributeInheritor(AttributeInheritor inheritor) {
        this.attributeInheritor = inheritor;
    }

    public AttributeInheritor getAttributeInheritor() {
        return attributeInheritor;
    }

    /**
     * Connect the AssertionTreeBuilder of the pipeline, which reports failed assertions to this context
     *
     * @param builder the AssertionTreeBuilder
     */

    public void setAssertionTreeBuilder(AssertionTreeBuilder builder) {
        builder.setValidationContext(this);
    }

    /**
     * Set the type named in the xsi:type attribute of the element now being started
     *
     * @param type the type, or null if there is no (valid) xsi:type attribute
     */

    public void setXSIType(SchemaType type) {
        this.xsiType = type;
    }

    public SchemaType getXSIType() {
        return xsiType;
    }

    /**
     * Set the recipient to which the numbers of uses of each schema component are handed when
     * the validation episode ends
     *
     * @param recipient the recipient, or null if no statistics are wanted
     */

    public void setStatisticsRecipient(ValidationStatisticsRecipient recipient) {
        this.statisticsRecipient = recipient;
    }

    /**
     * Count one use of a schema component, when statistics are wanted
     *
     * @param component a description of the component, such as "type xs:integer"
     */

    public void recordUse(String component) {
        if (statisticsRecipient != null) {
            usage.merge(component, 1, Integer::sum);
        }
    }

    /**
     * Start the validation episode: the invalidity handler is told that reporting starts
     *
     * @param systemId the system identifier of the document being validated
     */

    public void startValidation(String systemId) {
        errorCount = 0;
        ended = false;
        try {
            invalidityHandler.startReporting(systemId);
        } catch (XPathException e) {
            throw new UncheckedXPathException(e);
        }
    }

    /**
     * Report a validation error to the invalidity handler. Once the error limit is reached,
     * validation is abandoned by throwing the error.
     *
     * @param failure the validation failure
     * @param pipe    the pipeline configuration of the reporting stage
     * @throws XPathException when the error limit is reached, or if the handler throws
     */

    public void reportValidationError(ValidationFailure failure, PipelineConfiguration pipe) throws XPathException {
        if (errorCode != null && failure.getErrorCodeQName() == null) {
            failure.setErrorCode(errorCode);
        }
        if (failure.getLocator() == null && initiatingLocation != null) {
            failure.setLocator(initiatingLocation);
        }
        errorCount++;
        invalidityHandler.reportInvalidity(failure);
        if (errorLimit > 0 && errorCount >= errorLimit && !recovers(pipe)) {
            ended = true;
            if (errorLimit == 1) {
                throw failure.makeException();
            }
            throw summary("Validation abandoned after " + errorCount + " errors");
        }
    }

    /**
     * End the validation episode. If errors were reported, and the pipeline is not set to continue
     * after validation errors, an exception summarising them is thrown. Only the first call has any
     * effect.
     *
     * @param pipe the pipeline configuration
     * @throws XPathException if the instance is invalid
     */

    public void endValidation(PipelineConfiguration pipe) throws XPathException {
        if (ended) {
            return;
        }
        ended = true;
        invalidityHandler.endReporting();
        if (statisticsRecipient != null) {
            statisticsRecipient.recordValidationStatistics(usage);
        }
        if (errorCount > 0 && !recovers(pipe)) {
            throw summary(errorCount == 1 ? "One validation error was reported"
                                  : errorCount + " validation errors were reported");
        }
    }

    private static boolean recovers(PipelineConfiguration pipe) {
        return pipe.isRecoverFromValidationErrors() || pipe.getParseOptions().isContinueAfterValidationErrors();
    }

    private XPathException summary(String message) {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setErrorCode(errorCode == null ? "FORG0001" : errorCode);
        if (initiatingLocation != null) {
            failure.setLocator(initiatingLocation);
        }
        return failure.makeException();
    }
}

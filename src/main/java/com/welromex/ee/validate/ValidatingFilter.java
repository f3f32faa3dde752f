package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ValidatingFilter is a stage in the validation pipeline. It passes events on to the next receiver,
 * and reports the validation errors it finds to the ValidationContext shared by all stages of the
 * pipeline.
 */

public abstract class ValidatingFilter extends ProxyReceiver {

    private ValidationContext validationContext;

    /**
     * Create a ValidatingFilter
     *
     * @param next the next receiver in the pipeline
     */

    public ValidatingFilter(Receiver next) {
        super(next);
    }

    /**
     * Set the ValidationContext, holding the state of this validation episode
     *
     * @param context the ValidationContext
     */

    public void setValidationContext(ValidationContext context) {
        this.validationContext = context;
    }

    /**
     * Get the ValidationContext
     *
     * @return the ValidationContext
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Report a validation error. The failure is given its location and the error code of the
     * validation episode, and is passed to the ValidationContext, which hands it to the
     * invalidity handler.
     *
     * @param failure  the validation failure
     * @param local    true if the error makes the element being validated locally invalid
     * @param location the location of the error in the instance document
     * @throws XPathException if the error limit is reached, or if the invalidity handler throws
     */

    public void reportValidationError(ValidationFailure failure, boolean local, Location location)
            throws XPathException {
        if (location != null) {
            failure.setLocator(location);
        }
        validationContext.reportValidationError(failure, getPipelineConfiguration());
    }

    /**
     * At the end of the validation episode, throw an exception summarising the errors, if any
     * were reported and the pipeline is not set to continue after validation errors.
     *
     * @throws XPathException if the instance was found to be invalid
     */

    protected void reportIfInvalid() throws XPathException {
        validationContext.endValidation(getPipelineConfiguration());
    }
}

// Stand-in for the engine class ValidationException: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    public ValidationException(Exception cause) {
        super(cause);
    }

    private ValidationFailure failure;

    public ValidationException(ValidationFailure failure) {
        super(failure.getMessage(), failure.getErrorCodeQName() == null ? "FORG0001" : failure.getErrorCodeQName().getLocalPart(),
              failure.getLocator());
        this.failure = failure;
    }

    public ValidationFailure getValidationFailure() {
        if (failure == null) {
            failure = new ValidationFailure(getMessage());
        }
        return failure;
    }
}

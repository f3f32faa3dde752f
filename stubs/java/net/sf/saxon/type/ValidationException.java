// Stand-in for the engine class ValidationException: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    public ValidationException(Exception cause) {
        super(cause);
    }
}

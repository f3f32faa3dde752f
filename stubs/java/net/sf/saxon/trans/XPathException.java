// Stand-in for the engine class XPathException: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;

public class XPathException extends Exception {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    private String errorCode;

    public XPathException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCodeLocalPart() {
        return errorCode;
    }

    private StructuredQName errorCodeQName;
    private Location location;

    public XPathException(String message, String errorCode, Location location) {
        this(message, errorCode);
        this.location = location;
    }

    public void setErrorCodeQName(StructuredQName code) {
        errorCodeQName = code;
    }
}

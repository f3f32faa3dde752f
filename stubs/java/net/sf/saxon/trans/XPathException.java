// Stand-in for the engine class XPathException: only what this project calls.
package net.sf.saxon.trans;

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
}

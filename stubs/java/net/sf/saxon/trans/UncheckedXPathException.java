// Stand-in for the engine class UncheckedXPathException: only what this project calls.
package net.sf.saxon.trans;

public class UncheckedXPathException extends RuntimeException {

    private final XPathException cause;

    public UncheckedXPathException(XPathException cause) {
        super(cause);
        this.cause = cause;
    }

    public XPathException getXPathException() {
        return cause;
    }

    public UncheckedXPathException(String message, String errorCode) {
        this(new XPathException(message, errorCode));
    }
}

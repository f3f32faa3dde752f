// Stand-in for the engine class XPathException: only what this project calls.
package net.sf.saxon.trans;

public class XPathException extends Exception {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for the engine class XmlProcessingException: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

public class XmlProcessingException implements XmlProcessingError {
    private final XPathException exception;
    private boolean warning;

    public XmlProcessingException(XPathException exception) {
        this.exception = exception;
    }

    public XPathException getXPathException() {
        return exception;
    }

    @Override
    public String getMessage() {
        return exception.getMessage();
    }

    @Override
    public Location getLocation() {
        return exception.getLocator();
    }

    @Override
    public boolean isWarning() {
        return warning;
    }

    public XmlProcessingException asWarning() {
        XmlProcessingException e = new XmlProcessingException(exception);
        e.warning = true;
        return e;
    }
}

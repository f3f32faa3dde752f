// Stand-in for the engine class XPathException: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

public class XPathException extends javax.xml.transform.TransformerException {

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

    /**
     * This stub keeps the string code and the QName code in separate fields, so setErrorCodeQName
     * and withErrorCode(StructuredQName) do not change what this returns, unlike the engine, where
     * one QName code backs both.
     */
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

    public XPathException withLocation(Location location) {
        this.location = location;
        return this;
    }

    public XPathException maybeWithLocation(Location location) {
        if (this.location == null) {
            this.location = location;
        }
        return this;
    }

    public Location getLocator() {
        return location;
    }

    public XPathException withErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    private XPathContext xpathContext;

    public XPathException withXPathContext(XPathContext context) {
        xpathContext = context;
        return this;
    }

    public XPathException maybeWithContext(XPathContext context) {
        if (xpathContext == null) {
            xpathContext = context;
        }
        return this;
    }

    /**
     * Keeps only the message, while the engine's version also carries over the location and error
     * code of the incoming error.
     */
    public static XPathException fromXmlProcessingError(XmlProcessingError error) {
        return new XPathException(error.getMessage());
    }

    public static XPathException makeXPathException(Exception err) {
        return err instanceof XPathException ? (XPathException) err : new XPathException(err);
    }

    public XPathException maybeWithErrorCode(String errorCode) {
        if (this.errorCode == null) {
            this.errorCode = errorCode;
        }
        return this;
    }

    private boolean typeError;

    public XPathException asTypeError() {
        typeError = true;
        return this;
    }

    public void setIsTypeError(boolean is) {
        typeError = is;
    }

    private boolean isStaticError;

    public XPathException asStaticError() {
        isStaticError = true;
        return this;
    }

    public StructuredQName getErrorCodeQName() {
        return errorCodeQName;
    }

    public XPathException withErrorCode(StructuredQName code) {
        errorCodeQName = code;
        return this;
    }

    public void setLocator(Location location) {
        this.location = location;
    }

    public Throwable getException() {
        return getCause();
    }

    private boolean hasBeenReported;

    public boolean hasBeenReported() {
        return hasBeenReported;
    }

    public void setHasBeenReported(boolean reported) {
        hasBeenReported = reported;
    }
}

// Stand-in for the engine class SchemaValidator: only what this project calls.
package net.sf.saxon.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

public abstract class SchemaValidator implements Destination {

    public abstract XsdSchema getSchema();

    public abstract void setLax(boolean lax);

    public abstract boolean isLax();

    public abstract void setErrorListener(ErrorListener listener);

    public abstract ErrorListener getErrorListener();

    public abstract void setValidityReporting(Destination destination) throws SaxonApiException;

    public abstract InvalidityHandler getInvalidityHandler();

    public abstract void setInvalidityHandler(InvalidityHandler handler);

    public abstract void setCollectStatistics(boolean collect);

    public abstract boolean isCollectStatistics();

    public abstract void reportValidationStatistics(Destination destination) throws SaxonApiException;

    public abstract void setUseXsiSchemaLocation(boolean recognize);

    public abstract boolean isUseXsiSchemaLocation();

    public abstract void setDestination(Destination destination);

    public abstract Destination getDestination();

    public abstract void setDocumentElementName(QName name);

    public abstract QName getDocumentElementName();

    public abstract void setDocumentElementTypeName(QName name) throws SaxonApiException;

    public abstract QName getDocumentElementTypeName();

    protected abstract SchemaType getDocumentElementType();

    public abstract void setExpandAttributeDefaults(boolean expand);

    public abstract boolean isExpandAttributeDefaults();

    public abstract void setParameter(QName name, XdmValue value);

    public abstract XdmValue getParameter(QName name);

    public abstract ValidationParams getValidationParameters() throws SaxonApiException;

    public abstract void validate(Source source) throws SaxonApiException;

    public abstract void validateMultiple(Iterable<Source> sources) throws SaxonApiException;
}

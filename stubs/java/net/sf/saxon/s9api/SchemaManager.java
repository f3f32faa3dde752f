// Stand-in for the engine class SchemaManager: only what this project calls.
package net.sf.saxon.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.SchemaURIResolver;

public abstract class SchemaManager {

    protected boolean hasLoadedSchema;

    public abstract void setXsdVersion(String version);

    public abstract String getXsdVersion();

    public abstract void setErrorListener(ErrorListener listener);

    public abstract ErrorListener getErrorListener();

    public abstract void setErrorReporter(ErrorReporter reporter);

    public abstract ErrorReporter getErrorReporter();

    public abstract void setSchemaURIResolver(SchemaURIResolver resolver);

    public abstract SchemaURIResolver getSchemaURIResolver();

    public abstract XsdSchema load(Source... sources) throws SaxonApiException;

    public abstract void importComponents(Source source) throws SaxonApiException;

    public abstract void clear();

    public abstract XsdSchema getXsdSchema();

    public abstract void exportComponents(Destination destination) throws SaxonApiException;

    public abstract SchemaValidator newSchemaValidator();
}

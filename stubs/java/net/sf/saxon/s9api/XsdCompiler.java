// Stand-in for the engine class XsdCompiler: only what this project calls.
package net.sf.saxon.s9api;

import java.io.File;

import javax.xml.transform.Source;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.type.Schema;

public abstract class XsdCompiler {

    public abstract Processor getProcessor();

    public abstract void setXsdVersion(String version);

    public abstract String getXsdVersion();

    public abstract void setErrorReporter(ErrorReporter reporter);

    public abstract ErrorReporter getErrorReporter();

    public abstract void setSchemaURIResolver(SchemaURIResolver resolver);

    public abstract SchemaURIResolver getSchemaURIResolver();

    public abstract XsdSchema compile(Source... sources) throws SaxonApiException;

    public abstract XsdSchema compile(File... files) throws SaxonApiException;

    public abstract XsdSchema combine(XsdSchema... schemas) throws SaxonApiException;

    public abstract XsdSchema emptySchema();

    public abstract XsdSchema importComponents(Source source) throws SaxonApiException;

    public abstract XsdSchema wrapInternalSchema(Schema internalSchema);
}

// Stand-in for the engine class XsdSchema: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.type.Schema;

public abstract class XsdSchema {

    public abstract SchemaValidator newValidator();

    public abstract ItemTypeFactory newItemTypeFactory();

    public abstract XsdSchema combine(XsdSchema other) throws SaxonApiException;

    public abstract Schema getUnderlyingSchema();

    public abstract void exportComponents(Destination destination) throws SaxonApiException;
}

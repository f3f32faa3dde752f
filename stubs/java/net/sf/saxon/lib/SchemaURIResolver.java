// Stand-in for the engine class SchemaURIResolver: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public interface SchemaURIResolver {

    void setConfiguration(Configuration config);

    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}

// Stand-in for the engine class ResourceResolver: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

public interface ResourceResolver {

    Source resolve(ResourceRequest request) throws XPathException;
}

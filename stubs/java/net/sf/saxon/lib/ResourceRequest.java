// Stand-in for the engine class ResourceRequest: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

public class ResourceRequest {

    public String uri;
    public String baseUri;
    public String relativeUri;
    public String nature;

    public Source resolve(ResourceResolver... resolvers) throws XPathException {
        for (ResourceResolver resolver : resolvers) {
            if (resolver != null) {
                Source source = resolver.resolve(this);
                if (source != null) {
                    return source;
                }
            }
        }
        return null;
    }
}

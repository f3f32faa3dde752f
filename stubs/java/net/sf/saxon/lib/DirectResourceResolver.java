// Stand-in for the engine class DirectResourceResolver: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;

public class DirectResourceResolver implements ResourceResolver {

    public DirectResourceResolver(Configuration config) {
    }

    @Override
    public Source resolve(ResourceRequest request) {
        return new StreamSource(request.uri);
    }
}

// Stand-in for the engine class ResolveURI: only what this project calls.
package net.sf.saxon.functions;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveURI {

    public static URI makeAbsolute(String relativeURI, String base) throws URISyntaxException {
        URI relative = new URI(relativeURI);
        return base == null || relative.isAbsolute() ? relative : new URI(base).resolve(relative);
    }
}

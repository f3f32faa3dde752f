// Stand-in for the engine class DocumentFn: only what this project calls.
package net.sf.saxon.functions;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

public class DocumentFn {

    public static NodeInfo makeDoc(String href, String baseURI, PackageData packageData, ParseOptions options,
                                   XPathContext context, Location locator, boolean silent) throws XPathException {
        try {
            URI uri = baseURI == null ? new URI(href) : new URI(baseURI).resolve(href);
            // Parses anew on every call, unlike the engine, which reuses a document already loaded
            // for the same URI.
            return context.getConfiguration().buildDocumentTree(new StreamSource(uri.toString()), options).getRootNode();
        } catch (URISyntaxException e) {
            throw new XPathException(e);
        }
    }
}

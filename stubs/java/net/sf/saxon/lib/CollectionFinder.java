// Stand-in for the engine class CollectionFinder: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface CollectionFinder {

    ResourceCollection findCollection(XPathContext context, String collectionURI) throws XPathException;
}

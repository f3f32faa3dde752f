// Stand-in for the engine class NamespaceResolver: only what this project calls.
package net.sf.saxon.om;

import java.util.Iterator;

public interface NamespaceResolver {

    NamespaceUri getURIForPrefix(String prefix, boolean useDefault);

    Iterator<String> iteratePrefixes();
}

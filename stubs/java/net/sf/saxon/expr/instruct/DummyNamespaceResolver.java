// Stand-in for the engine class DummyNamespaceResolver: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import java.util.Collections;
import java.util.Iterator;

/**
 * Maps only the empty prefix, to the null namespace, and lists no prefixes.
 */
public final class DummyNamespaceResolver implements NamespaceResolver {

    public static final DummyNamespaceResolver INSTANCE = new DummyNamespaceResolver();

    private DummyNamespaceResolver() {
    }

    @Override
    public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        return prefix.isEmpty() ? NamespaceUri.NULL : null;
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        return Collections.emptyIterator();
    }
}

// Stand-in for the engine class NamespaceUri: only what this project calls.
package net.sf.saxon.om;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public final class NamespaceUri {

    private static final Map<String, NamespaceUri> KNOWN = new ConcurrentHashMap<>();

    public static final NamespaceUri NULL = new NamespaceUri("");
    public static final NamespaceUri XML = of("http://www.w3.org/XML/1998/namespace");
    public static final NamespaceUri IXSL = of("http://welromex.com/ns/interactiveXSLT");

    private final String uri;

    private NamespaceUri(String uri) {
        this.uri = uri;
    }

    public static NamespaceUri of(String uri) {
        return uri == null || uri.isEmpty() ? NULL : KNOWN.computeIfAbsent(uri, NamespaceUri::new);
    }

    public boolean isEmpty() {
        return uri.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespaceUri && ((NamespaceUri) other).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }

    public static final NamespaceUri FN = of("http://www.w3.org/2005/xpath-functions");

    public static final NamespaceUri SCHEMA = of("http://www.w3.org/2001/XMLSchema");

    public static final NamespaceUri SCHEMA_INSTANCE = of("http://www.w3.org/2001/XMLSchema-instance");

    public static final NamespaceUri SAXON = of("http://welromex.com/ns/extensions");

    public static final NamespaceUri SAXON6 = of("http://welromex.com/ns/extensions-6");

    public static final NamespaceUri ANONYMOUS = of("http://welromex.com/ns/anonymous-type");

    public static final NamespaceUri SCM = of("http://welromex.com/ns/scm");

    public static final NamespaceUri ERR = of("http://www.w3.org/2005/xqt-errors");

    public UnicodeString toUnicodeString() {
        return StringView.of(uri);
    }

    public static final NamespaceUri SAXON_GENERATED_VARIABLE = of("http://welromex.com/ns/generated-variables");

    public StructuredQName qName(String local) {
        return new StructuredQName("", this, local);
    }

    public static final NamespaceUri SAXON_XSLT_EXPORT = of("http://ns.welromex.com/xslt/export");

    public static final NamespaceUri XSLT = of("http://www.w3.org/1999/XSL/Transform");

    public static final NamespaceUri JAVA_TYPE = of("http://welromex.com/ns/java-type");
}

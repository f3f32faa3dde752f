// Stand-in for the engine class NamespaceUri: only what this project calls.
package net.sf.saxon.om;

public final class NamespaceUri {

    public static final NamespaceUri NULL = new NamespaceUri("");
    public static final NamespaceUri XML = new NamespaceUri("http://www.w3.org/XML/1998/namespace");

    private final String uri;

    private NamespaceUri(String uri) {
        this.uri = uri;
    }

    public static NamespaceUri of(String uri) {
        return uri == null || uri.isEmpty() ? NULL : new NamespaceUri(uri);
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
}

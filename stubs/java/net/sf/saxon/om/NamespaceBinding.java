// Stand-in for the engine class NamespaceBinding: only what this project calls.
package net.sf.saxon.om;

public final class NamespaceBinding {

    public static final NamespaceBinding XML = new NamespaceBinding("xml", NamespaceUri.XML);

    private final String prefix;
    private final NamespaceUri uri;

    public NamespaceBinding(String prefix, NamespaceUri uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public NamespaceUri getNamespaceUri() {
        return uri;
    }

    public boolean isDefaultUndeclaration() {
        return prefix.isEmpty() && uri.isEmpty();
    }

    public String getURI() {
        return uri.toString();
    }
}

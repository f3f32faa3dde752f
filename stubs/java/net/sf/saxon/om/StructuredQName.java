// Stand-in for the engine class StructuredQName: only what this project calls.
package net.sf.saxon.om;

public class StructuredQName {

    private final String prefix;
    private final NamespaceUri uri;
    private final String localName;

    public StructuredQName(String prefix, NamespaceUri uri, String localName) {
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    public NamespaceUri getNamespaceUri() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    public String getDisplayName() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public static StructuredQName fromEQName(String eqName) {
        if (eqName.startsWith("Q{")) {
            int end = eqName.indexOf('}');
            return new StructuredQName("", NamespaceUri.of(eqName.substring(2, end)), eqName.substring(end + 1));
        }
        return new StructuredQName("", NamespaceUri.NULL, eqName);
    }
}

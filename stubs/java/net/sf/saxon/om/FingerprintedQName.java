// Stand-in for the engine class FingerprintedQName: only what this project calls.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final String prefix;
    private final NamespaceUri uri;
    private final String localName;

    private int fingerprint = -1;

    public FingerprintedQName(String prefix, NamespaceUri uri, String localName) {
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    public FingerprintedQName(String prefix, NamespaceUri uri, String localName, int fingerprint) {
        this(prefix, uri, localName);
        this.fingerprint = fingerprint;
    }

    public FingerprintedQName(StructuredQName name, NamePool pool) {
        this(name.getPrefix(), name.getNamespaceUri(), name.getLocalPart());
        this.fingerprint = pool.allocateFingerprint(uri, localName);
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return uri;
    }

    @Override
    public String getLocalPart() {
        return localName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).getLocalPart().equals(localName)
                && ((NodeName) other).getNamespaceUri().equals(uri);
    }

    @Override
    public int hashCode() {
        return localName.hashCode() ^ uri.hashCode();
    }
}

// Stand-in for the engine class CodedName: only what this project calls.
package net.sf.saxon.om;

public class CodedName implements NodeName {
    private final int fingerprint;
    private final String prefix;
    private final NamePool pool;

    public CodedName(int fingerprint, String prefix, NamePool pool) {
        this.fingerprint = fingerprint;
        this.prefix = prefix;
        this.pool = pool;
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
        return pool.getURI(fingerprint);
    }

    @Override
    public String getLocalPart() {
        return pool.getLocalName(fingerprint);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).getLocalPart().equals(getLocalPart())
                && ((NodeName) other).getNamespaceUri().equals(getNamespaceUri());
    }

    @Override
    public int hashCode() {
        return getLocalPart().hashCode() ^ getNamespaceUri().hashCode();
    }
}

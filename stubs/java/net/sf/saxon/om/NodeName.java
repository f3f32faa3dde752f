// Stand-in for the engine class NodeName: only what this project calls.
package net.sf.saxon.om;

public interface NodeName {

    String getLocalPart();

    default String getPrefix() {
        return "";
    }

    default NamespaceUri getNamespaceUri() {
        return NamespaceUri.NULL;
    }

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ":" + getLocalPart();
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getNamespaceUri(), getLocalPart());
    }

    default NamespaceBinding getNamespaceBinding() {
        return new NamespaceBinding(getPrefix(), getNamespaceUri());
    }

    default int getFingerprint() {
        return -1;
    }

    default int obtainFingerprint(NamePool pool) {
        int fingerprint = getFingerprint();
        return fingerprint != -1 ? fingerprint : pool.allocateFingerprint(getNamespaceUri(), getLocalPart());
    }

    default boolean hasURI(NamespaceUri uri) {
        return getNamespaceUri().equals(uri);
    }
}

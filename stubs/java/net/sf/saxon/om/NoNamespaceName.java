// Stand-in for the engine class NoNamespaceName: only what this project calls.
package net.sf.saxon.om;

public class NoNamespaceName implements NodeName {

    private final String localName;

    public NoNamespaceName(String localName) {
        this.localName = localName;
    }

    @Override
    public String getLocalPart() {
        return localName;
    }
}

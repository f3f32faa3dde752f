// Stand-in for the engine class QName: only what this project calls.
package net.sf.saxon.s9api;

public class QName {

    private final String uri;
    private final String localName;

    public QName(String uri, String localName) {
        this.uri = uri;
        this.localName = localName;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localName;
    }
}

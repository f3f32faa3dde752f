// Stand-in for the engine class QName: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public class QName {

    private final String uri;
    private final String localName;
    private String prefix = "";

    public QName(StructuredQName name) {
        this(name.getNamespaceUri().toString(), name.getLocalPart());
        prefix = name.getPrefix();
    }

    public String getPrefix() {
        return prefix;
    }

    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.of(uri);
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName(prefix, NamespaceUri.of(uri), localName);
    }

    public String getClarkName() {
        return uri.isEmpty() ? localName : "{" + uri + "}" + localName;
    }

    /**
     * The second argument is stored whole as the local name, whereas Saxon parses a lexical name
     * such as p:local into a prefix and a local part.
     */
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

// Stand-in for the engine class StructuredQName: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class StructuredQName {

    private final String prefix;
    private final NamespaceUri uri;
    private final String localName;

    public StructuredQName(String prefix, NamespaceUri uri, String localName) {
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    public StructuredQName(String prefix, String uri, String localName) {
        this(prefix, NamespaceUri.of(uri), localName);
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

    public String getPrefix() {
        return prefix;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StructuredQName && ((StructuredQName) other).localName.equals(localName)
                && ((StructuredQName) other).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return localName.hashCode() ^ uri.hashCode();
    }

    public boolean hasURI(NamespaceUri uri) {
        return this.uri.equals(uri);
    }

    public static StructuredQName fromLexicalQName(String lexicalName, boolean useDefault, boolean allowEQName,
                                                   NamespaceResolver resolver) throws XPathException {
        String name = lexicalName.trim();
        if (allowEQName && name.startsWith("Q{")) {
            return fromEQName(name);
        }
        // Name characters are checked with a plain letter, digit, dot, underscore and hyphen
        // pattern here, which is narrower than the XML name rules the engine applies, so a name
        // holding a middle dot or a combining mark is rejected.
        if (!name.matches("([\\p{L}_][\\p{L}\\p{N}._\\-]*:)?[\\p{L}_][\\p{L}\\p{N}._\\-]*")) {
            throw new XPathException("Invalid QName \"" + lexicalName + "\"", "FORG0001");
        }
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        NamespaceUri uri = resolver.getURIForPrefix(prefix, useDefault);
        if (uri == null) {
            throw new XPathException("Namespace prefix '" + prefix + "' has not been declared", "FONS0004");
        }
        return new StructuredQName(prefix, uri, name.substring(colon + 1));
    }

    public static StructuredQName fromClarkName(String clarkName) {
        if (clarkName.startsWith("{")) {
            int end = clarkName.indexOf('}');
            return new StructuredQName("", NamespaceUri.of(clarkName.substring(1, end)), clarkName.substring(end + 1));
        }
        return new StructuredQName("", NamespaceUri.NULL, clarkName);
    }

    public static StructuredQName fromEQName40(String eqName) {
        return fromEQName(eqName.trim());
    }

    public String getClarkName() {
        return getNamespaceUri().isEmpty() ? getLocalPart() : "{" + getNamespaceUri() + "}" + getLocalPart();
    }
}

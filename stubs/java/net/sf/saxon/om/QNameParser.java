// Stand-in for the engine class QNameParser: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class QNameParser {

    private final NamespaceResolver resolver;

    public QNameParser(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public StructuredQName parse(String lexicalName, NamespaceUri defaultNamespace) throws XPathException {
        String name = lexicalName.trim();
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        String local = name.substring(colon + 1);
        // Error codes are fixed here, where the engine parser lets callers choose them.
        if ((colon >= 0 && !NameChecker.isValidNCName(prefix)) || !NameChecker.isValidNCName(local)) {
            throw new XPathException("Invalid QName " + name, "XPST0003");
        }
        NamespaceUri uri = prefix.isEmpty() ? defaultNamespace : resolver.getURIForPrefix(prefix, false);
        if (uri == null) {
            throw new XPathException("Namespace prefix " + prefix + " has not been declared", "XPST0081");
        }
        return new StructuredQName(prefix, uri, local);
    }
}

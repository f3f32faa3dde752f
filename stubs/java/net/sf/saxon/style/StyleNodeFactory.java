// Stand-in for the engine class StyleNodeFactory: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;

public class StyleNodeFactory {

    private final Configuration config;
    private final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.config = config;
        this.compilation = compilation;
    }

    public StyleElement newXSLElement(String localName) {
        return null;
    }

    public StyleElement newExtensionElement(NamespaceUri namespace, String localName) {
        return null;
    }

    public PrincipalStylesheetModule makePrincipalModule(XSLPackage node) throws XPathException {
        return new PrincipalStylesheetModule(node);
    }
}

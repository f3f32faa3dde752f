// Stand-in for the engine class StyleNodeFactory: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;

public class StyleNodeFactory {

    private final Configuration config;
    private final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.config = config;
        this.compilation = compilation;
    }

    public StyleElement makeElementNode(NodeName name, AttributeMap attributes, NamespaceMap namespaces, NodeInfo parent,
                                        TreeInfo treeInfo, PackageData packageData) {
        StyleElement element = name.getNamespaceUri().equals(NamespaceUri.XSLT)
                ? newXSLElement(name.getLocalPart())
                : newExtensionElement(name.getNamespaceUri(), name.getLocalPart());
        if (element != null) {
            element.initialise(name, attributes, namespaces, parent, treeInfo, packageData);
            element.compilation = compilation;
        }
        return element;
    }

    /**
     * This always gives null, as does newExtensionElement, so makeElementNode returns null for
     * every name; Saxon's factory builds the matching element class.
     */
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

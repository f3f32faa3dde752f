package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.XSLImportSchemaEE;
import com.welromex.ee.trans.PrincipalStylesheetModuleEE;
import com.welromex.xsltextn.ExtensionElementCreator;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;

/**
 * The style node factory of a licensed Enterprise Edition configuration: it makes the Enterprise
 * Edition forms of the stylesheet nodes, namely xsl:import-schema, which loads schemas, the
 * principal stylesheet module, which merges the imported schemas and checks streamability, and the
 * extension instructions whose creators the configuration holds.
 */
public class StyleNodeFactoryEE extends StyleNodeFactory {

    private final EnterpriseConfiguration config;

    /**
     * Create the factory
     *
     * @param config      the configuration
     * @param compilation the stylesheet compilation in progress
     */

    public StyleNodeFactoryEE(EnterpriseConfiguration config, Compilation compilation) {
        super(config, compilation);
        this.config = config;
    }

    /**
     * Make the element node for an element in the XSLT namespace
     *
     * @param localName the local name of the element
     * @return the element node; the Enterprise Edition form for xsl:import-schema
     */

    @Override
    public StyleElement newXSLElement(String localName) {
        if (localName.equals("import-schema")) {
            return new XSLImportSchemaEE();
        }
        return super.newXSLElement(localName);
    }

    /**
     * Make the element node for an extension instruction, using the creator that the configuration
     * holds for its namespace
     *
     * @param namespace the namespace of the instruction
     * @param localName the local name of the instruction
     * @return the element node, or null if no creator is registered or the creator does not know the name
     */

    @Override
    public StyleElement newExtensionElement(NamespaceUri namespace, String localName) {
        ExtensionElementCreator creator = config.getExtensionElementCreator(namespace);
        return creator == null ? null : creator.createExtensionElement(localName);
    }

    /**
     * Make the principal stylesheet module of a package
     *
     * @param node the xsl:package (or xsl:stylesheet) element
     * @return the Enterprise Edition principal stylesheet module
     * @throws XPathException if the module cannot be created
     */

    @Override
    public PrincipalStylesheetModule makePrincipalModule(XSLPackage node) throws XPathException {
        return new PrincipalStylesheetModuleEE(node);
    }
}

package com.welromex.xsltextn.style;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:import-query declaration: compiles the XQuery library module at the required href (resolved
 * against the base URI of the declaration) so that its functions can be called from the stylesheet.
 * The optional namespace attribute gives the module namespace that the library must declare.
 */
public class SaxonImportQuery extends StyleElement {

    private String href;
    private String moduleNamespace;

    @Override
    public boolean isDeclaration() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            if (name.equals("href")) {
                href = att.getValue();
            } else if (name.equals("namespace")) {
                moduleNamespace = att.getValue();
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (href == null) {
            reportAbsence("href");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        String query;
        try (InputStream in = ResolveURI.makeAbsolute(href, getBaseURI()).toURL().openStream()) {
            query = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (URISyntaxException | IOException | IllegalArgumentException e) {
            compileError("Cannot read the query module " + href + ": " + e.getMessage(), "XTSE0165");
            return;
        }
        StaticQueryContext sqc = getConfiguration().newStaticQueryContext();
        sqc.setBaseURI(getBaseURI());
        sqc.compileLibrary(query);
        if (moduleNamespace != null && sqc.getCompiledLibrary(moduleNamespace) == null) {
            compileError("The query module " + href + " is not a library module for namespace " + moduleNamespace,
                    "XTSE0165");
        }
    }

    /**
     * A declaration contributes no instruction to the sequence constructor that contains it
     *
     * @return null
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return null;
    }
}

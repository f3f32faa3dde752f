package com.welromex.ee.xtupdate;

import com.welromex.ee.update.RenameExpression;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:rename instruction in the stylesheet: gives the node selected by the select attribute the name
 * computed by the to attribute (a QName, or a lexical QName resolved against the namespaces in scope on the
 * instruction). It must appear within saxon:update.
 */
public class SaxonRename extends SaxonChange {

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // Unprefixed element names take the default namespace in scope, as in xsl:element.
        return new RenameExpression(select, to, getAllNamespaces(), null, true);
    }
}

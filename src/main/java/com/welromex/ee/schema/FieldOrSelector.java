package com.welromex.ee.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.Pattern;

/**
 * The common part of the selector and the fields of an identity constraint: a restricted XPath
 * expression, held as written, as the pattern used to match nodes while a document is validated, and
 * as the expression used to type-check the constraint against the schema.
 */

public abstract class FieldOrSelector extends SchemaStructure {

    private String xpath;
    private Pattern selection;
    private Expression selectExpression;
    private NamespaceResolver namespaceContext;
    private NamespaceUri xpathDefaultNamespace = NamespaceUri.NULL;

    /**
     * Get the XPath expression as written
     *
     * @return the XPath expression
     */

    public String getXPath() {
        return xpath;
    }

    /**
     * Set the XPath expression as written
     *
     * @param xpath the XPath expression
     */

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    /**
     * Get the pattern used to match the selected nodes during validation
     *
     * @return the compiled pattern
     */

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Set the pattern used to match the selected nodes during validation
     *
     * @param selection the compiled pattern
     */

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    /**
     * Get the expression used for type-checking the constraint
     *
     * @return the expression, relative to the element that holds the constraint (for a selector) or
     * to a selected node (for a field)
     */

    public Expression getSelectExpression() {
        return selectExpression;
    }

    /**
     * Set the expression used for type-checking the constraint
     *
     * @param expression the expression
     */

    public void setSelectExpression(Expression expression) {
        selectExpression = expression;
    }

    /**
     * Get the namespace bindings used to resolve prefixes in the XPath expression
     *
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the namespace bindings used to resolve prefixes in the XPath expression
     *
     * @param namespaces the namespace context
     */

    public void setNamespaceContext(NamespaceMap namespaces) {
        namespaceContext = namespaces;
    }

    /**
     * Get the namespace used for unprefixed element names in the XPath expression
     *
     * @return the xpathDefaultNamespace
     */

    public NamespaceUri getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Set the namespace used for unprefixed element names in the XPath expression
     *
     * @param uri the xpathDefaultNamespace
     */

    public void setXPathDefaultNamespace(NamespaceUri uri) {
        xpathDefaultNamespace = uri;
    }
}

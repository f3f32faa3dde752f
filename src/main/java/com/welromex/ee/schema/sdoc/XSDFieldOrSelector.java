package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.FieldOrSelector;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:selector or xs:field element in a schema document, within an identity constraint. The
 * XPath expression, in the restricted syntax of XSD, is parsed into a pattern that matches the
 * selected nodes, and an expression that selects them.
 */

public class XSDFieldOrSelector extends AnnotationParent {

    private FieldOrSelector fieldOrSelector;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        processId();
        boolean isField = getLocalPart().equals("field");

        String xpath = atts.getValue(NamespaceUri.NULL, "xpath");
        if (xpath == null) {
            missingAttribute("xpath");
            return;
        }
        fieldOrSelector = isField ? new IdentityField(xpath) : new IdentitySelector(xpath);
        fieldOrSelector.setConfiguration(getSchema().getConfiguration());
        fieldOrSelector.setLocator(this);
        fieldOrSelector.setSchemaDocumentURI(getSystemId());
        fieldOrSelector.setNamespaceContext(getAllNamespaces());

        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchemaElement().getXPathDefaultNamespace();
        } else if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
        }
        NamespaceUri defaultNamespaceUri = resolveXPathDefaultNamespace(this, defaultNamespace);
        fieldOrSelector.setXPathDefaultNamespace(defaultNamespaceUri);

        XPathStaticContext env = new XPathStaticContext(this);
        env.setDefaultElementNamespace(defaultNamespaceUri);
        SelectionParser parser = new SelectionParser(env);
        try {
            Pattern pattern = parser.parseSelector(xpath, env, isField);
            fieldOrSelector.setSelection(pattern);
            fieldOrSelector.setSelectExpression(parser.getOptimizedExpression());
        } catch (XPathException err) {
            error("Invalid XPath expression in " + getDisplayName() + ": " + err.getMessage());
        }
    }

    /**
     * Get the default namespace for element names in an XPath expression, from the value of an
     * xpathDefaultNamespace attribute
     *
     * @param element the element on which the attribute appears (or the schema element, for its
     *                default)
     * @param value   "##defaultNamespace", "##targetNamespace", "##local", or a namespace URI
     * @return the namespace
     */

    static NamespaceUri resolveXPathDefaultNamespace(SchemaElement element, String value) {
        switch (value) {
            case "##defaultNamespace":
                return element.getURIForPrefix("", true);
            case "##targetNamespace":
                return element.getXSDSchemaElement().getTargetNamespace();
            case "##local":
                return NamespaceUri.NULL;
            default:
                return NamespaceUri.of(value);
        }
    }

    /**
     * Get the selector or field defined by this element
     *
     * @return an IdentitySelector or IdentityField, or null if the element is in error
     */

    public FieldOrSelector getFieldOrSelector() {
        return fieldOrSelector;
    }
}

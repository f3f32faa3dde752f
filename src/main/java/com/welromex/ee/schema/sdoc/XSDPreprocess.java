package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.PreprocessFacet;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.HashMap;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A saxon:preprocess element in a schema document, within xs:restriction. The action attribute
 * is an XPath expression that transforms the input string ($value) before it is validated against
 * the type; the optional reverse attribute is an expression that undoes the transformation when
 * the typed value is converted back to a string.
 */

public class XSDPreprocess extends AnnotationParent {

    private final PreprocessFacet facet = new PreprocessFacet();

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"action", "id", "reverse"};
        allowAttributes(atts, allowed);
        processId();
        String action = atts.getValue(NamespaceUri.NULL, "action");
        if (action == null) {
            missingAttribute("action");
            action = "$value";
        }
        facet.setAction(compile(action));
        String reverse = atts.getValue(NamespaceUri.NULL, "reverse");
        if (reverse != null) {
            facet.setReverseAction(compile(reverse));
        }
    }

    /**
     * Compile an action expression, in which the variable $value holds the string being processed
     */

    private Assertion compile(String xpath) {
        XPathStaticContext env = new XPathStaticContext(this);
        XPathVariable valueVariable = env.declareVariable(NamespaceUri.NULL, "value");
        XPathEvaluator xpe = new XPathEvaluator(getConfiguration());
        xpe.setStaticContext(env);
        XPathExpression exp;
        try {
            exp = xpe.createExpression(xpath);
        } catch (XPathException err) {
            error("Invalid XPath expression in " + getDisplayName() + ": " + err.getMessage());
            try {
                // after the error, the value is left unchanged
                exp = xpe.createExpression("$value");
            } catch (XPathException e2) {
                throw new AssertionError(e2.getMessage());
            }
        }
        Assertion assertion = new Assertion(getSchema().getConfiguration(), exp, valueVariable, new HashMap<>(), xpath);
        assertion.setStaticContext(env);
        return assertion;
    }

    /**
     * Get the facet defined by this element
     *
     * @return the preprocess facet
     */

    public PreprocessFacet getFacet() {
        return facet;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if (!(getParent() instanceof XSDRestriction)) {
            error("Element " + getDisplayName() + " must be a child of xs:restriction");
        }
    }
}

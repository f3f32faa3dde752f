package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A saxon:param element in a schema document, a child of xs:schema. It declares a parameter that
 * can be referenced as a variable in the XPath expressions of assertions and type alternatives.
 * Its value is given by the select attribute, an XPath expression evaluated once, when the schema
 * is compiled (the empty sequence if the attribute is absent). The parameter must be declared
 * before the assertions that use it.
 */

public class XSDParam extends SchemaElement {

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"name", "select"};
        allowAttributes(atts, allowed);
        String name = atts.getValue(NamespaceUri.NULL, "name");
        if (name == null) {
            missingAttribute("name");
            return;
        }
        StructuredQName paramName;
        try {
            // an unprefixed variable name is in no namespace, whatever the default namespace
            paramName = name.contains(":") ? getComponentName(name, 3) : getComponentName(name, 2);
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        String select = atts.getValue(NamespaceUri.NULL, "select");
        if (select == null) {
            select = "()";
        }
        GroundedValue value;
        try {
            XPathEvaluator xpe = new XPathEvaluator(getConfiguration());
            xpe.setStaticContext(new XPathStaticContext(this));
            XPathExpression exp = xpe.createExpression(select);
            value = SequenceTool.toGroundedValue(exp.iterate(exp.createDynamicContext()));
        } catch (XPathException err) {
            error("Cannot evaluate the select expression of " + getDisplayName() + ": " + err.getMessage());
            return;
        }
        GlobalParam param = new GlobalParam();
        param.setVariableQName(paramName);
        param.setBody(Literal.makeLiteral(value));
        // registered now, so that the assertions that follow in the schema document can use it
        if (getParent() instanceof XSDSchemaElement) {
            getXSDSchemaElement().addGlobalParam(param);
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (!(getParent() instanceof XSDSchemaElement)) {
            error("Element " + getDisplayName() + " must be a child of xs:schema");
        }
        for (NodeInfo child : children()) {
            illegalElement(child);
        }
    }
}

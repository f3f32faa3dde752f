/*
 * Turns an xs:alternative element into a TypeAlternative in three steps that must run in order.
 * prepareAttributes creates the alternative from the attributes and records whether a type
 * attribute was given. validate uses that record to check the children. postValidate then points
 * the alternative at an anonymous type child, if there is one. The test is compiled against an
 * XPath static context that declares each global parameter of the schema document as a variable.
 * If the test fails to compile, the error is reported and processing carries on.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * An xs:alternative element in a schema document (XSD 1.1): an entry in the type table of an
 * element declaration. The test attribute is an XPath expression evaluated against the element
 * (with its attributes but without its children); the type is given by the type attribute or by
 * an anonymous type child. An alternative without a test applies in all cases.
 */

public class XSDAlternative extends SchemaElement {

    /**
     * Created in prepareAttributes, so getTypeAlternative returns null if it is called before that
     * step.
     */
    private TypeAlternative alternative;
    /**
     * Set as soon as the type attribute is present, even if its name then fails to resolve. This
     * lets validate still apply the rule that only one type source is allowed.
     */
    private boolean typeSpecified = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        XSDSchemaElement schemaElement = getXSDSchemaElement();
        // The version error is reported here, and the attributes are still processed, so later
        // errors for the same element can also appear.
        if (schemaElement.getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:alternative element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        processId();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();

        // An xpathDefaultNamespace on this element takes precedence over the one inherited from
        // the schema element.
        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = schemaElement.getXPathDefaultNamespace();
        }
        // The same resolved namespace is used both for compiling the test and for the
        // TypeAlternative itself, so the two agree on unprefixed element names.
        NamespaceUri defaultNamespaceUri = XSDFieldOrSelector.resolveXPathDefaultNamespace(this, defaultNamespace);

        String test = atts.getValue(NamespaceUri.NULL, "test");
        // Stays null when there is no test attribute, and it is passed to TypeAlternative as null.
        XPathExpression condition = null;
        // Filled only when a test is compiled, but always handed to the alternative, possibly
        // empty.
        Map<StructuredQName, XPathVariable> parameters = new HashMap<>();
        XPathStaticContext env = new XPathStaticContext(this);
        if (test != null) {
            env.setDefaultElementNamespace(defaultNamespaceUri);
            env.setRequiredContextItemType(NodeKindType.ELEMENT);
            // The test sees an element node with no parent, so a path such as ".." selects
            // nothing.
            env.setContextItemParentless(true);
            for (GlobalParam param : schemaElement.getGlobalParams()) {
                XPathVariable var = env.declareVariable(param.getVariableQName());
                // The cast requires each global parameter body to be a Literal. Its grounded value
                // becomes the variable's default.
                var.setDefaultValue(((Literal) param.getBody()).getGroundedValue());
                parameters.put(param.getVariableQName(), var);
            }
            XPathEvaluator xpe = new XPathEvaluator(config);
            try {
                xpe.setStaticContext(env);
                condition = xpe.createExpression(test);
            } catch (XPathException err) {
                error("Invalid XPath expression in the test attribute of xs:alternative: " + err.getMessage());
                try {
                    // fall back to a condition that is never satisfied
                    condition = xpe.createExpression("false()");
                } catch (XPathException e2) {
                    // Compiling the constant "false()" is not expected to fail, so a failure here
                    // is treated as an internal error.
                    throw new AssertionError(e2.getMessage());
                }
            }
        }
        // The source text of the test is stored alongside the compiled condition.
        alternative = new TypeAlternative(config, condition, test);
        alternative.setLocator(this);
        alternative.setDefaultElementNamespace(defaultNamespaceUri);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setBaseURI(getBaseURI());
        alternative.setParameters(parameters);

        String type = atts.getValue(NamespaceUri.NULL, "type");
        if (type != null) {
            typeSpecified = true;
            try {
                // The lexical QName is turned into a name-pool fingerprint. Failures in resolving
                // it or in checkPermittedType are reported through error rather than thrown.
                int fp = getFingerprint(type, 0);
                checkPermittedType(fp, type, "an element type");
                alternative.setTypeReference(new TypeReference(fp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    /**
     * Get the type alternative defined by this element
     *
     * @return the type alternative
     */

    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

    /**
     * Validate the element: annotation?, (simpleType | complexType)?, with the type given by either
     * the type attribute or the child, but not both
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The parent is checked here, not in prepareAttributes, because this step checks the
        // element's tree structure.
        if (!(getParent() instanceof XSDElement)) {
            error("Element " + getDisplayName() + " must be a child of xs:element");
        }
        boolean foundType = false;
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // An annotation found after a type child is reported as out of order. A second
            // annotation is reported as a duplicate.
            if (fp == 578) { // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                } else if (foundType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 621 || fp == 588) { // xs:simpleType, xs:complexType
                if (foundType) {
                    duplicateElement(child.getLocalPart());
                } else if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute(child.getLocalPart(), "type");
                }
                foundType = true;
            } else {
                illegalElement(child);
            }
        }
        // Example: an alternative with only a test attribute and no children ends here with an
        // error.
        if (!foundType && !typeSpecified) {
            error("An xs:alternative element must have either a @type attribute or a type definition as a child");
        }
    }

    /**
     * Attach the anonymous type defined by a child to the type alternative
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // If a type attribute and a type child were both given, validate has already reported an
        // error. The child's reference then replaces the one set from the attribute.
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleType) {
                SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                // The reference carries the child type's generated fingerprint and is pointed
                // straight at the definition.
                TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                ref.setTarget(type);
                alternative.setTypeReference(ref);
            } else if (child instanceof XSDComplexType) {
                UserComplexType type = ((XSDComplexType) child).getComplexType();
                TypeReference ref = new TypeReference(type.getFingerprint(), config, this);
                ref.setTarget(type);
                alternative.setTypeReference(ref);
            }
        }
    }
}

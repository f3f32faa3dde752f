/*
 * Compiles the test expression of an xs:assert element into an Assertion. prepareAttributes
 * resolves the XPath default namespace and builds a static context that declares $value and one
 * variable for each global parameter of the schema. It then compiles the test and wraps the result
 * with its variables, source text and optional saxon:message. If saxon:streamable is set, it runs
 * a streamability analysis and records the sweep. For a non-streamable xs:assert, CustomizedXPath
 * rewrites the compiled expression so that evaluating it yields the nodes that fail the assertion
 * instead of a boolean.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.BooleanValue;

/**
 * An xs:assert element in the schema document
 */

public class XSDAssert extends AnnotationParent {

    /**
     * Stays null until prepareAttributes has run.
     */
    private Assertion assertion = null;

    /**
     * Constructor
     */

    public XSDAssert() {
        
    }
    

    /**
     * Prepare attributes of this element
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        // Reports the error but keeps going, so the rest of the element is still checked.
        if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:assert element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchemaElement().getXPathDefaultNamespace();
        }
        NamespaceUri defaultNamespaceUri;
        // The keywords pick a namespace, and any other value is taken literally as a URI; for
        // example "##local" gives no namespace, so an unprefixed name in the test matches only
        // unqualified elements.
        switch (defaultNamespace) {
            case "##defaultNamespace":
                defaultNamespaceUri = getURIForPrefix("", true);
                break;
            case "##targetNamespace":
                defaultNamespaceUri = getXSDSchemaElement().getTargetNamespace();
                break;
            case "##local":
                defaultNamespaceUri = NamespaceUri.NULL;
                break;
            default:
                defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
                break;
        }

        boolean streamable = false;
        // Lives in the Saxon namespace, not the no-namespace attributes checked by allowAttributes
        // above.
        String streamableAtt = atts.getValue(NamespaceUri.SAXON, "streamable");
        if (streamableAtt != null) {
            streamable = parseBooleanAttribute("streamable", streamableAtt);
        }

        String xpath = atts.getValue(NamespaceUri.NULL, "test");
        if (xpath == null) {
            missingAttribute("test");
            // Substitutes a trivial expression so compilation can continue after the
            // missing-attribute error.
            xpath = ".";
        }


        Configuration config = getConfiguration();
        SchemaElement.XPathStaticContext env = new SchemaElement.XPathStaticContext(this);
        env.setDefaultElementNamespace(defaultNamespaceUri);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        env.setRequiredContextItemType(NodeKindType.ELEMENT);
        // The assertion is evaluated with a parentless element as context item, so the compiler
        // can treat upward navigation accordingly.
        env.setContextItemParentless(true);
        env.setContainingLocation(new AttributeLocation(this, NamespaceUri.NULL.qName("test")));
        int xpathVersion = config.getConfigurationProperty(Feature.XPATH_VERSION_FOR_XSD);
        if (getXSDSchemaElement().getAllowedExtensions().contains("any-xpath-version")) {
            xpathVersion = 40; // internal code for 4.0
        }
        env.setXPathLanguageLevel(xpathVersion);

        // Declares $value with no namespace so the test can refer to it; the Assertion gets this
        // variable to bind at evaluation time.
        XPathVariable valueVariable = env.declareVariable(NamespaceUri.NULL, "value");
        Map<StructuredQName, XPathVariable> parameters = new HashMap<>();
        for (GlobalParam param : getXSDSchemaElement().getGlobalParams()) {
            XPathVariable var = env.declareVariable(param.getVariableQName());
            // Each global parameter's body is cast to a Literal, and its constant value becomes
            // the variable's default.
            GroundedValue defaultVal = ((Literal)param.getBody()).getGroundedValue();
            var.setDefaultValue(defaultVal);
            parameters.put(param.getVariableQName(), var);
        }

        boolean isComplex = getLocalPart().equals("assert");
        // Failing nodes are reported only for an element whose local name is exactly "assert" that
        // is not streamable; otherwise a plain XPathEvaluator produces a boolean-style condition.
        boolean returnFailingNodes = isComplex && !streamable;
        XPathEvaluator xpe = returnFailingNodes ? new CustomizedXPath(getConfiguration())
                : new XPathEvaluator(getConfiguration());
        XPathExpression condition;
        try {
            xpe.setStaticContext(env);
            condition = xpe.createExpression(xpath);
        } catch (XPathException err) {
            // After reporting, compilation continues with false() so that a usable Assertion
            // object still exists.
            error(err.getMessage());
            // fall back to a condition that always fails
            try {
                condition = xpe.createExpression("false()");
            } catch (XPathException e2) {
                // Compiling false() is not expected to fail, so a failure here is treated as an
                // internal error.
                throw new AssertionError(e2.getMessage());
            }
        }
        assertion = new Assertion(
                getSchema().getConfiguration(),
                condition, valueVariable, parameters, xpath);
        assertion.setReturnsFailingNodes(returnFailingNodes);
        assertion.setStaticContext(env);

        String message = atts.getValue(NamespaceUri.SAXON, "message");

        assertion.setMessage(message);

        if (streamable) {
            // The check is a plain substring test on the source text, and when it matches no sweep
            // is recorded.
            if (xpath.contains("$value")) {
                warning("Assertion is not streamable because it refers to $value");
            } else {
                ContextItemStaticInfoEE contextInfo =
                        new ContextItemStaticInfoEE(NodeKindType.ELEMENT, false, Posture.STRIDING);
                List<String> reasons = new ArrayList<>();
                // Analyses the compiled expression with an element context item in striding
                // posture; free-ranging results are reported as a warning with the collected
                // reasons, and any other sweep is stored on the assertion.
                PostureAndSweep ps = Streamability.getStreamability(condition.getInternalExpression(), contextInfo, reasons);
                if (ps.getSweep() == Sweep.FREE_RANGING) {
                    StringBuilder sb = new StringBuilder("Assertion {").append(xpath).append("} is not streamable. ");
                    for (String r : reasons) {
                        sb.append(r).append(". ");
                    }
                    warning(sb.toString());
                } else {
                    assertion.setSweep(ps.getSweep());
                }
            }
        }
      
        processId();
    }


    /**
     * Get the associated assertion
     *
     * @return the associated assertion
     */

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * This subclass of the XPath interface is used for a complex type assertion: it generates XPath code that
     * returns the failing nodes.
     */

    public static class CustomizedXPath extends XPathEvaluator {

        /**
         * Create the XPath interface
         *
         * @param config the Saxon configuration
         */

        public CustomizedXPath(Configuration config) {
            super(config);
        }

        /**
         * Do final modifications to the assertion expression
         *
         * @param exp      the exp expression being compiled
         * @param visitor  visitor the expression visitor, providing access to other parts of the execution context
         * @param cit      static type information
         * @return the modified expression
         * @throws XPathException if an error occurs
         */

        @Override
        protected Expression postProcess(Expression exp, ExpressionVisitor visitor, ContextItemStaticInfo cit) throws XPathException {
            Expression core = exp;
            Operand lastOp = null;
            // Steps down through nested let bindings to the innermost body, keeping the operand of
            // the last let so a rewritten body can be put back inside them and the bindings stay
            // in scope.
            while (core instanceof LetExpression) {
                lastOp = ((LetExpression) core).getActionOp();
                core = lastOp.getChildExpression();
            }
            // Handles a test of the form "every $x in S satisfies C" where S is typed as nodes, by
            // turning it into "for $x in S return (if C then () else $x)". For example, with
            // children x1 having @a=1 and x2 having @a=0, "every $c in x satisfies $c/@a > 0"
            // yields x2.
            if (core instanceof QuantifiedExpression &&
                    ((QuantifiedExpression) core).getOperator() == QuantifiedExpression.Qualifier.EVERY) {
                QuantifiedExpression every = (QuantifiedExpression) core;
                if (every.getSequence().getItemType() instanceof NodeTest) {
                    Operand sequenceOp = every.getSequenceOp();
                    Operand satisfiesOp = every.getActionOp();
                    Expression satisfies = satisfiesOp.getChildExpression();
                    Expression[] conditions = {satisfies, Literal.makeLiteral(BooleanValue.TRUE)};
                    Expression[] actions = {Literal.makeEmptySequence(), new LocalVariableReference(every)};
                    Choose choose = new Choose(conditions, actions);
                    ForExpression forEx = new ForExpression();
                    forEx.setSequence(sequenceOp.getChildExpression());
                    forEx.setVariableQName(every.getVariableQName());
                    forEx.setAction(choose);
                    // References to the quantifier's variable inside the new conditional must be
                    // pointed at the for-expression's variable, or they would still bind to the
                    // discarded every-expression.
                    ExpressionTool.rebindVariableReferences(choose, every, forEx);

                    if (lastOp != null) {
                        lastOp.setChildExpression(forEx);
                        return exp.optimize(visitor, cit);
                    } else {
                        return forEx.optimize(visitor, cit);
                    }
                }

            } else if (core.isCallOn(Empty.class)) {
                Operand op = ((SystemFunctionCall) core).getOperanda().getOperand(0);
                if (op.getChildExpression().getItemType() instanceof NodeTest) {
                    if (lastOp != null) {
                        lastOp.setChildExpression(op.getChildExpression());
                        return exp;
                    } else {
                        return op.getChildExpression();
                    }
                }
            }

            // Fallback for any other shape: ".[not(test)]" returns the context element when the
            // test is false and an empty sequence when it holds.
            Expression notExp = SystemFunction.makeCall("not", exp.getRetainedStaticContext(), exp);
            return new FilterExpression(new ContextItemExpression(), notExp);
        }

    }

}

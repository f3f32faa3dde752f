/*
 * Holds one compiled XPath test together with an optional $value variable and the parameters the
 * assertion declares, and evaluates it during validation. testSimple checks atomic values and
 * returns the test's effective boolean value. testComplex checks content with a node as focus and
 * returns the nodes that fail. Both build a dynamic context and bind the validation parameters.
 * Both then call setDocumentsAndCollections before evaluating, and a dynamic error becomes a
 * reported warning and a failure. serialize and getComponentAsFunction read the static context, so
 * setStaticContext must have been called before them.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.validate.ValidationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.CollectionFn;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolverDelegate;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A class representing a single assertion, as defined in XSD 1.1. Assertions may occur either
 * as facets within a schema type definition, or as components within a schema document.
 */
public class Assertion extends SchemaStructure implements SchemaComponent, SerializableSchemaComponent {

    /*@Nullable*/ private XPathExpression condition;
    /*@Nullable*/ private XPathVariable valueVariable;
    /*@Nullable*/ private Map<StructuredQName, XPathVariable> declaredParams;

    /**
     * Source text of the test, kept apart from the compiled condition; serialize, the "test"
     * property and AssertionFacet's value all read it.
     */
    private String conditionText;

    private String message;

    private IndependentContext staticContext;

    /**
     * FREE_RANGING is the default, and serialize writes a sweep attribute only when the value
     * differs from it.
     */
    private Sweep sweep = Sweep.FREE_RANGING;

    // true if the assertion returns a sequence of failing nodes
    private boolean returnsFailingNodes;

    public Assertion() {
    }

    /**
     * params is passed unchanged to ValidationParams.setValidationParams on every evaluation, so
     * it must not be null.
     */
    public Assertion(EnterpriseConfiguration config, XPathExpression condition, /*@Nullable*/ XPathVariable valueVariable,
                     /*@NotNull*/ Map<StructuredQName, XPathVariable> params, String text) {
        setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.declaredParams = params;
        this.conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    /*@Nullable*/
    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setSweep(/*@NotNull*/ Sweep sweep) {
        this.sweep = sweep;
    }

    /*@NotNull*/
    public Sweep getSweep() {
        return this.sweep;
    }

    /**
     * When true, testComplex collects the items the test returns as the failing nodes instead of
     * taking its boolean value.
     */
    public void setReturnsFailingNodes(boolean failingNodes) {
        this.returnsFailingNodes = failingNodes;
    }

    public void setStaticContext(IndependentContext staticContext) {
        this.staticContext = staticContext;
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    /**
     * Test the assertion against a simple value
     *
     * @param value the sequence of atomic values or schema types that will be assigned to
     *              $value before evaluating the assertion
     * @return true if the assertion succeeds
     */

    public boolean testSimple(/*@Nullable*/ AtomicSequence value, ConversionRules rules) {
        Configuration config;
        XPathDynamicContext context;
        // A ValidationContext supplies the running controller, so the declared parameters receive
        // the values supplied for this validation; with other conversion rules a fresh context is
        // used and the configuration comes from staticContext.
        if (rules instanceof ValidationContext) {
            try {
                Controller controller = ((ValidationContext) rules).getController();
                config = controller.getConfiguration();
                ValidationParams actualParams = ((ValidationContext) rules).getValidationParams();
                // A null focus means simple-type assertions run with no context item, so a test
                // that uses "." raises a dynamic error.
                context = condition.createDynamicContext(controller, /*focus=*/null);
                ValidationParams.setValidationParams(declaredParams, actualParams, context);
            } catch (XPathException err) {
                // should have been caught already...
                throw new IllegalStateException(err.getMessage());
            }
        } else {
            context = condition.createDynamicContext();
            context.getXPathContextObject().getController();
            config = staticContext.getConfiguration();
        }
        // Must follow context creation and precede evaluation; it replaces the resolver and
        // collection finder on this particular context.
        setDocumentsAndCollections(config, context);

        try {
            if (getValueVariable() != null) {
                // A null value is bound as an empty atomic array, so $value evaluates to the empty
                // sequence instead of being left unset.
                context.setVariable(getValueVariable(),
                        Objects.requireNonNullElse(value, AtomicArray.EMPTY_ATOMIC_ARRAY));
            }
            // Effective boolean value rules apply: for example, an empty result or a single ""
            // gives false, so the assertion fails.
            return ExpressionTool.effectiveBooleanValue(condition.iterate(context));
        } catch (UncheckedXPathException err) {
            context.getErrorReporter().report(
                    new XmlProcessingException(err.getXPathException()).asWarning());
            return false;
        } catch (XPathException err) {
            context.getErrorReporter().report(
                    new XmlProcessingException(err).asWarning());
            return false;
        }
    }

    /**
     * Test the assertion against complex content
     *
     * @param contextItem the context node for validating the content
     * @param value       the sequence of atomic values or schema types that will be assigned to
     *                    $value before evaluating the assertion
     * @param rules       context information for validation
     * @return the list of nodes that fail to satisfy the constraint (empty if the
     * assertion succeeds)
     */

    public List<NodeInfo> testComplex(NodeInfo contextItem, /*@Nullable*/ AtomicSequence value, ValidationContext rules) {
        Configuration config;
        XPathDynamicContext context;
        try {
            Controller controller = rules.getController();
            config = controller.getConfiguration();
            ValidationParams actualParams = rules.getValidationParams();
            // The node being validated becomes the context item, so relative paths in the test
            // start from it.
            context = condition.createDynamicContext(controller, contextItem);
            ValidationParams.setValidationParams(declaredParams, actualParams, context);
            if (getValueVariable() != null) {
                context.setVariable(getValueVariable(),
                        Objects.requireNonNullElse(value, AtomicArray.EMPTY_ATOMIC_ARRAY));
            }
        } catch (XPathException err) {
            // should have been caught already...
            throw new IllegalStateException(err.getMessage());
        }
        setDocumentsAndCollections(config, context);

        List<NodeInfo> result = new ArrayList<>();
        try {
            // In this mode every item the test returns is cast to NodeInfo, so the test must
            // return only nodes; an empty result means the content is valid.
            if (returnsFailingNodes) {
                SequenceTool
                        .supply(condition.iterate(context),
                                item -> result.add((NodeInfo) item));
                return result;
            }
            // In boolean mode a false result adds only contextItem, giving a list of exactly one
            // entry, and a true result leaves the list empty.
            boolean ok = condition.effectiveBooleanValue(context);
            if (!ok) {
                result.add(contextItem);
            }
        } catch(UncheckedXPathException err) {
            context.getErrorReporter().report(
                    new XmlProcessingException(err.getXPathException()).asWarning());
            // On an error contextItem is added to the list; in failing-nodes mode any nodes added
            // before the error stay in the list as well.
            result.add(contextItem);
        } catch (XPathException err) {
            context.getErrorReporter().report(
                    new XmlProcessingException(err).asWarning());
            result.add(contextItem);
        }
        return result;
    }


    /**
     * Ensure the assertion cannot access external documents or collections
     *
     * @param config  the Saxon configuration
     * @param context the dynamic context for evaluating the assertion
     */

    public static void setDocumentsAndCollections(Configuration config,  XPathDynamicContext context) {
        // Every resource request throws FODC0002, so doc() and other lookups that go through this
        // resolver fail.
        context.setResourceResolver(new ResourceResolverDelegate(
                (ResourceRequest request) -> {
                    throw new UncheckedXPathException(
                            new XPathException("Use of doc() function within an assertion is not allowed",
                                    "FODC0002"));
                }));
        // With the default collection set to the empty-collection URI, the finder below returns
        // the empty collection for collection() with no argument; any other URI throws.
        context.getXPathContextObject().getController().setDefaultCollection(CollectionFn.EMPTY_COLLECTION_URI);
        context.setCollectionFinder((xpathContext, collectionURI) -> {
            if (collectionURI.equals(CollectionFn.EMPTY_COLLECTION_URI)) {
                return CollectionFn.EMPTY_COLLECTION;
            } else {
                throw new XPathException( "No collections are available when processing assertions");
            }
        });
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the compiled internal expression, so two assertions with the
        // same test but different messages or sweeps compare equal.
        return condition.getInternalExpression().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().isEqual(((Assertion) other).condition.getInternalExpression());
    }

    /**
     * Serialize this schema component
     *
     * @param serializer the serializer to which tracing or debugging output should be sent
     */
    @Override
    public void serialize(/*@NotNull*/ SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // The namespace context, default element namespace and base URI are written next to the
        // test text so that the text can be compiled again with the same static context.
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace().toString());
        serializer.emitAttribute("xml:base", staticContext.getStaticBaseURI());
        if (sweep != Sweep.FREE_RANGING) {
            serializer.emitAttribute("sweep", sweep.toString());
        }
        serializer.endElement();
    }

    /*@NotNull*/ private static final StringValue SV_ASSERTION = new StringValue(Latin1.of("Assertion"));

    @Override
    public FunctionItem getComponentAsFunction() {
        // Captured under a name so that the lambda's "implementation" property returns this
        // Assertion.
        Assertion thisAssertion = this;
        return accessorFunction(arg -> {
            // The key is the string value of the argument's first item; "class", "test" and
            // "implementation" are recognised, and any other key yields the empty sequence.
            String key = arg.head().getStringValue();
            return switch (key) {
                case "class" -> SV_ASSERTION;
                case "test" -> SchemaStructure.makeXPathExpressionPropertyRecord(
                        conditionText, staticContext.getNamespaceResolver(), staticContext.getStaticBaseURI());
                case "implementation" -> new ObjectValue<>(thisAssertion);
                default -> EmptySequence.INSTANCE;
            };
        });
    }


}

package com.welromex.ee.bytecode;

import java.util.Iterator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

/**
 * This class is used as a wrapper for an expression tree together with its GeneratedCode
 * implementation.
 *
 * <p>The expression defined here stands in place of the original expression tree; it combines
 * the evaluation strategy of the compiled expression with the capabilities of the interpreted
 * expression</p>
 */
public class CompiledExpression extends Expression {

    private final GeneratedCode byteCode;
    private final Expression original;

    /**
     * The name of the compiled class in which the expression is implemented.
     */

    private String className;


    /**
     * The retained static context is copied from the original so that this wrapper reports the
     * same static context as the interpreted tree.
     */
    public CompiledExpression(Expression original, GeneratedCode byteCode) {
        this.original = original;
        this.byteCode = byteCode;
        setRetainedStaticContext(original.getRetainedStaticContext());
    }

    @Override
    public Expression getInterpretedExpression() {
        return original;
    }

    public GeneratedCode getGeneratedCode() {
        return byteCode;
    }

    public void setClassName(String cname) {
        className = cname;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Get the expression name for use in diagnostics
     *
     * @return the name of the instruction as defined in tracing/error messages
     */

    @Override
    public String getExpressionName() {
        // The static properties below are all read from the interpreted expression, so the
        // optimizer sees the same cardinality, type, dependencies and special properties as before
        // compilation.
        return getInterpretedExpression().getExpressionName();
    }

    /**
     * Get the implementation method, to be used when calling process().
     *
     * @return the implementation method of the underlying (interpreted) expression
     */

    @Override
    public int getImplementationMethod() {
        return getInterpretedExpression().getImplementationMethod();
    }

    @Override
    public int getCardinality() {
        return getInterpretedExpression().getCardinality();
    }

    @Override
    public ItemType getItemType() {
        return getInterpretedExpression().getItemType();
    }

    @Override
    public int getDependencies() {
        return getInterpretedExpression().getDependencies();
    }

    /**
     * Evaluate in a general context, using the generated code
     *
     * @param output  the destination for the result
     * @param context the dynamic context for evaluation.
     */

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        // Errors from the generated code get the dynamic context and the source location of the
        // interpreted expression, where the error does not already have them. An unchecked wrapper
        // is unwrapped and thrown as the checked XPathException.
        try {
            byteCode.process(output, context);
        } catch (XPathException e) {
            e.maybeSetContext(context);
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        } catch (UncheckedXPathException uxe) {
            XPathException e = uxe.getXPathException();
            e.maybeSetContext(context);
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }

    /**
     * Evaluate the expression to return a list of pending update operations.
     *
     * @param context the dynamic context for evaluation.
     * @param pul     the pending update list.
     * @throws net.sf.saxon.trans.XPathException
     *          if evaluation fails
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Pending updates are always evaluated by the interpreted expression, never by the
        // generated code.
        getInterpretedExpression().evaluatePendingUpdates(context, pul);
    }

    /**
     * Get a string representation of the expression. This implementation
     * delegates the call to the underlying (interpreted) expression
     */

    @Override
    public String toString() {
        return getInterpretedExpression().toString();
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        // The exported form is that of the interpreted tree, not of the generated code.
        getInterpretedExpression().export(out);
    }

    /**
     * Check that any elements and attributes constructed or returned by this expression are acceptable
     * in the content model of a given complex type. It's always OK to say yes, since the check will be
     * repeated at run-time. The process of checking element and attribute constructors against the content
     * model of a complex type also registers the type of content expected of those constructors, so the
     * static validation can continue recursively.
     */

    @Override
    public void checkPermittedContents(SchemaType parentType, boolean whole) throws XPathException {
        getInterpretedExpression().checkPermittedContents(parentType, whole);
    }

    /**
     * Compute the cardinality of the expression, taken from the underlying (interpreted) expression
     * @return the cardinality
     */
    @Override
    protected int computeCardinality() {
        return getInterpretedExpression().getCardinality();
    }

    /**
     * Compute the special properties of the expression, taken from the underlying (interpreted) expression
     * @return the special properties
     */

    @Override
    protected int computeSpecialProperties() {
        return getInterpretedExpression().getSpecialProperties();
    }

    @Override
    public int computeDependencies() {
        return getInterpretedExpression().getDependencies();
    }

    @Override
    public int getIntrinsicDependencies() {
        return getInterpretedExpression().getIntrinsicDependencies();
    }

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        getInterpretedExpression().checkForUpdatingSubexpressions();
    }

    @Override
    public boolean isUpdatingExpression() {
        return getInterpretedExpression().isUpdatingExpression();
    }

    @Override
    public boolean isVacuousExpression() {
        return getInterpretedExpression().isVacuousExpression();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copy is a copy of the interpreted expression, not a CompiledExpression, so it
        // carries no generated code.
        return getInterpretedExpression().copy(rebindings);
    }

    @Override
    public StructuredQName getObjectName() {
        return getInterpretedExpression().getObjectName();
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal only if their interpreted trees are equal by isEqual and their
        // generated code is equal by equals.
        return other instanceof CompiledExpression &&
                ((CompiledExpression) other).getInterpretedExpression().isEqual(getInterpretedExpression()) &&
                ((CompiledExpression) other).byteCode.equals(byteCode);
    }

    @Override
    protected int computeHashCode() {
        // The fixed seed is added to both component hashes, so expressions that are equal under
        // equals get the same hash.
        int h = 0x833b12a0;
        return h + getInterpretedExpression().hashCode() + byteCode.hashCode();
    }

    @Override
    public Object getProperty(String name) {
        return getInterpretedExpression().getProperty(name);
    }

    @Override
    public Iterator<String> getProperties() {
        return getInterpretedExpression().getProperties();
    }

    /**
     * Add a representation of this expression to a PathMap. The PathMap
     * captures a map of the nodes visited by an expression in a source
     * tree. This implementation delegates to the underlying (interpreted) expression.
     *
     * @param pathMap     the PathMap to which the expression should be added
     * @param pathMapNodeSet the PathMapNodeSet to which the paths embodied in this expression should be added
     * @return the pathMapNode representing the focus established by this expression, in the case where this
     *         expression is the first operand of a path expression or filter expression
     */

    @Override
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return getInterpretedExpression().addToPathMap(pathMap, pathMapNodeSet);
    }


    /**
     * Ask whether this expression is a subtree expression, that is, whether it navigates
     * from its starting point only to descendants. This is used for optimizations such
     * as streaming. The method is only actually called if the expression has no free variables,
     * so the expression has an implicit context item, but this hasn't been exported and
     * cannot be changed.
     *
     * @return true if the context node for this expression is set only by using the child and
     *         attribute axes.
     */
    @Override
    public boolean isSubtreeExpression() {
        return getInterpretedExpression().isSubtreeExpression();
    }

    /**
     * Get an iterator over the result sequence
     *
     * @param context the XPath dynamic evaluation context
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
         // Only the location is added here, not the dynamic context. For an unchecked error, the
         // location is set on the wrapped XPathException, and the unchecked exception itself is
         // what propagates.
         try {
            return byteCode.iterate(context);
        } catch (XPathException e) {
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            xe.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }


    /**
     * Evaluate the expression to return a single Item (or null). Note that this method
     * should not be called unless the cardinality is ZERO_OR_ONE or EXACTLY_ONE; if the
     * expression might return a sequence of length > 1, then the method throws an XPathException.
     *
     * <p>As a rule (but there are some exceptions), calling the evaluateItem() method on an
     * expression has no effect other than to evaluate the expression. If the expression is
     * purely functional (the normal case), then repeated calls will always return the same
     * result. But it is possible to write non-functional user extension functions, in which
     * calling the function causes some change of state, perhaps changing the result returned
     * by a subsequent call. For this reason, there are safeguards in the compiler to ensure
     * that calls on functions such as fn:current-time() are not moved from one part of the stylesheet
     * to another.</p>
     *
     * @param context The context in which the expression is to be evaluated
     * @return the Item resulting from evaluating the expression; or null if the value of the expression
     *         is an empty sequence
     * @throws net.sf.saxon.trans.XPathException if evaluation fails
     */
    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        try {
            // Unlike iterate, an unchecked error here is unwrapped and thrown as the checked
            // XPathException.
            return byteCode.evaluateItem(context);
        } catch (XPathException e) {
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            xe.maybeSetLocation(getInterpretedExpression().getLocation());
            throw xe;
        }
    }

    /**
     * Evaluate the expression in a given context to return an effective boolean value
     *
     * @param context the given context for evaluation
     * @return a boolean representing the effective boolean value
     * @throws XPathException if evaluation fails
     */

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        try {
            // For an unchecked error, the location is set on the wrapped exception and the
            // unchecked exception itself propagates.
            return byteCode.effectiveBooleanValue(context);
        } catch (XPathException e) {
            e.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            xe.maybeSetLocation(getInterpretedExpression().getLocation());
            throw e;
        }
    }
}

package com.welromex.ee.optim;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullElaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

/**
 * An IndexedFilterExpression is an expression of the form
 * $base[predicate] where the predicate is of the form used in the expression X[@key=$var]
 * or $var=X[@key]; or a similar filter using eq instead of =
 */

public final class IndexedFilterExpression extends Expression {

    private final Operand baseOp;
    private final Operand useOp;
    private final Operand searchOp;
    private final AtomicComparer comparer;
    private final boolean convertUntypedToOther;

    /**
     * Construct an IndexedFilterExpression
     * @param start a VariableReference identifying the sequence to be filtered
     * @param filter the filter expression (a general or value comparison)
     * @param indexFirstOperand true if the first operand of the comparison is to be indexed,
     *                          false if the second operand is to be indexed
     */

    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        // The base operand sets the focus for the use expression, so the use expression is
        // evaluated once per base item. The search operand keeps the outer focus.
        baseOp = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        // Whichever side of the comparison is indexed becomes the use expression, and the other
        // side supplies the search keys.
        if (indexFirstOperand) {
            useOp = new Operand(this, filter.getLhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getRhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        } else {
            useOp = new Operand(this, filter.getRhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getLhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        }
        comparer = filter.getAtomicComparer();
        convertUntypedToOther = filter.convertsUntypedToOther();

        // A global variable's binding is flagged as indexed, and the flag is set at most once
        // however many filters refer to it.
        if (start.getBinding() instanceof GlobalVariable &&
                !((GlobalVariable) start.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) start.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Construct an IndexedFilterExpression
     * @param base expression that returns the sequence to be filtered
     * @param use expression to be applied to each item in the base sequence to yield the look up key
     * @param search expression which yields the search key
     * @param comparer Comparer to be used to compare the two keys
     * @param convertUntypedToOther true if untyped values are to be converted to the type of the other operand
     */

    public IndexedFilterExpression(Expression base, Expression use, Expression search, AtomicComparer comparer, boolean convertUntypedToOther) {
        baseOp = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        useOp = new Operand(this, use, FilterExpression.FILTER_PREDICATE);
        searchOp = new Operand(this, search, OperandRole.ATOMIC_SEQUENCE);
        this.comparer = comparer;
        this.convertUntypedToOther = convertUntypedToOther;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, useOp, searchOp);
    }



    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    /**
     * Get the base expression, that is, the expression before the "[ ... ]"
     * @return the base expression
     */
    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    /**
     * Get the expression used for looking up in the index
     * @return the expression to be used for searching the index
     */

    public Expression getUseExpression() {
        return useOp.getChildExpression();
    }

    /**
     * Get the expression used to construct the lookup key
     * @return the expression that computes the search key
     */

    public Expression getSearchExpression() {
        return searchOp.getChildExpression();
    }

    /**
     * Determine whether untyped values are converted to the type of the other operand
     * @return true if untyped values are converted to the type of the other operand (general comparison); false if they
     * are converted to strings (value comparison).
     */

    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    /**
     * Get the atomic comparer used to compare atomic values.
     *
     * @return the Atomic Comparer.
     */
    public AtomicComparer getComparer(){ return comparer; }


    /**
     * The use expression is checked against the base's item type as context item, because each
     * base item becomes its focus. The search expression is checked against the outer context.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        baseOp.typeCheck(visitor, contextInfo);
        ItemType type = getBaseExpression().getItemType();
        ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type);
        useOp.typeCheck(visitor, cisi);
        searchOp.typeCheck(visitor, contextInfo);
        return this;
    }

    /**
     * The indexed form is kept only when the base is a variable reference, since only then can the
     * built index be rebound to the variable and reused. Any other base is turned back into an
     * ordinary filter.
     */
    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        if (!(getBaseExpression() instanceof VariableReference)) {
            // Inside a predicate the focus would switch to the base item, so a focus-dependent
            // search expression is first bound to a let variable evaluated in the outer focus.
            if (ExpressionTool.dependsOnFocus(getSearchExpression())) {
                LetExpression let = new LetExpression();
                // The variable name includes this expression's hash code to keep it distinct from
                // other generated variables.
                let.setVariableQName(new StructuredQName("vv", NamespaceUri.SAXON_GENERATED_VARIABLE, "vv" + computeHashCode()));
                let.setSequence(getSearchExpression());
                let.setRequiredType(getSearchExpression().getStaticType());
                Expression filter = new GeneralEqualityEE(getUseExpression(), OperatorSymbol.EQUALS, new LocalVariableReference(let));
                filter = filter.typeCheck(visitor, visitor.getConfiguration().makeContextItemStaticInfo(getBaseExpression().getItemType()));
                let.setAction(new FilterExpression(getBaseExpression(), filter));
                ExpressionTool.copyLocationInfo(this, let);
                return let.optimize(visitor, contextItemType);
            } else {
                // A search expression that does not depend on the focus gives the same value
                // inside the predicate, so it can be placed there directly.
                Expression filter = new GeneralEqualityEE(getUseExpression(), OperatorSymbol.EQUALS, getSearchExpression());
                ItemType type = getBaseExpression().getItemType();
                ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type);
                filter = filter.typeCheck(visitor, cisi);
                Expression e2 = new FilterExpression(getBaseExpression(), filter);
                return e2.optimize(visitor, contextItemType);
            }
        }
        return this;
    }

    @Override
    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The comparer and the flag are shared with the copy, and only the child expressions are
        // copied with the rebindings.
        IndexedFilterExpression ife =
                new IndexedFilterExpression(getBaseExpression().copy(rebindings),
                        getUseExpression().copy(rebindings),
                        getSearchExpression().copy(rebindings),
                        comparer,
                        convertUntypedToOther);
        ExpressionTool.copyLocationInfo(this, ife);
        return ife;
    }

    @Override
    protected int computeCardinality() {
        // Filtering can keep every base item or none of them.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    protected int computeSpecialProperties() {
        // Every result item is taken from the base sequence.
        return getBaseExpression().getSpecialProperties();
    }


  /**
   * Is this expression the same as another expression?
   */
  @Override
  public boolean equals(Object other) {
      if (other instanceof IndexedFilterExpression) {
          IndexedFilterExpression f = (IndexedFilterExpression)other;
        return getBaseExpression().isEqual(f.getBaseExpression()) &&
                getUseExpression().isEqual(f.getUseExpression()) &&
                getSearchExpression().isEqual(f.getSearchExpression()) &&
                comparer.equals(f.comparer) &&
                convertUntypedToOther == f.convertUntypedToOther;
      } else {
          return false;
      }
    }

    /**
     * get HashCode for comparing two expressions
     */

    @Override
    protected int computeHashCode() {
        // The + binds tighter than ^, so this computes (name hash + base hash) ^ use hash ^ search
        // hash. The comparer and flag are left out, but expressions that are equal still get equal
        // hashes.
        return "IndexedFilterExpression".hashCode() + getBaseExpression().hashCode() ^
                getUseExpression().hashCode() ^ getSearchExpression().hashCode();
    }


    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return makeElaborator().elaborateForPull().iterate(context);
    }

    @Override
    public int computeDependencies() {
        int b = getBaseExpression().getDependencies() | getSearchExpression().getDependencies();
        int f = getUseExpression().getDependencies();
        // the use expression's focus dependencies are satisfied by the base sequence
        return b | (f & 0x3e1);
    }

    @Override
    public String getExpressionName() {
        return "indexedFilter";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("indexedFilter2", this);
        out.emitAttribute("comp", comparer.save());
        if (convertUntypedToOther) {
            // The flags attribute is written only when the value is true, so its absence means
            // untyped values are compared as strings.
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        getBaseExpression().export(out);
        out.setChildRole("use");
        getUseExpression().export(out);
        out.setChildRole("search");
        getSearchExpression().export(out);
        out.endElement();
    }

    /**
     * The toString() method for an expression attempts to give a representation of the expression
     * in a form similar to the original XPath syntax
     *
     * @return the XPath representation of the expression
     */

    @Override
    public String toShortString() {
        // The operator is always shown as "=", even when the indexed comparison was eq.
        return getBaseExpression().toShortString() +
                "[(:indexed:)" +
                getUseExpression().toShortString() +
                "=" +
                getSearchExpression().toShortString() +
                "]";
    }

    @Override
    public Elaborator getElaborator() {
        return new IndexedFilterExpressionElaborator();
    }

    private static class IndexedFilterExpressionElaborator extends PullElaborator {

        @Override
        public PullEvaluator elaborateForPull() {
            final IndexedFilterExpression expr = (IndexedFilterExpression) getExpression();
            final Expression baseExp = expr.getBaseExpression();
            final PullEvaluator basePullEvaluator = baseExp.makeElaborator().elaborateForPull();
            final PullEvaluator searchPullEvaluator = expr.getSearchExpression().makeElaborator().elaborateForPull();
            // The host language version is read once, when the expression is elaborated, and not
            // on each evaluation.
            int specVersion = expr.getRetainedStaticContext().getPackageData().getHostLanguageVersion();

            return context -> {
                SearchableValue indexedValue;
                // For a variable base, the first evaluation builds a SearchableValue and stores it
                // back into the variable, so later evaluations reuse the index cached inside it.
                if (baseExp instanceof VariableReference) {
                    Sequence base = ((VariableReference) baseExp).evaluateVariable(context);
                    // If the variable isn't yet bound to a SearchableValue, we need to materialise it and rebind it
                    if (base instanceof EmptySequence) {
                        // An empty variable returns at once, without building a value or
                        // evaluating the search expression.
                        return EmptyIterator.INSTANCE;
                    } else if (base instanceof SearchableValue) {
                        indexedValue = (SearchableValue) base;
                    } else {
                        indexedValue = SearchableValue.makeSearchableValue(base.iterate());
                        Binding binding = ((VariableReference) baseExp).getBinding();
                        // Only local and global bindings are rebound. For any other binding the
                        // searchable value is built again on each evaluation.
                        if (binding instanceof LocalBinding) {
                            context.setLocalVariable(
                                    ((LocalBinding)binding).getLocalSlotNumber(),
                                    indexedValue);
                        } else if (binding instanceof GlobalVariable) {
                            context.getController().getBindery(
                                    ((GlobalVariable)binding).getPackageData()).setGlobalVariable(
                                    (GlobalVariable) binding,
                                    indexedValue);
                        }
                    }
                } else {
                    indexedValue = SearchableValue.makeSearchableValue(basePullEvaluator.iterate(context));
                }
                // With no base items the search expression is never evaluated, so any error it
                // would raise does not occur.
                if (indexedValue.getLength() == 0) {
                    return EmptyIterator.INSTANCE;
                }
                // The comparer is bound to the dynamic context before its collator is used for the
                // lookup.
                AtomicComparer comparer = expr.comparer.provideContext(context);
                SequenceIterator values = searchPullEvaluator.iterate(context);
                return indexedValue.findItems(
                        expr.getUseExpression(), values,
                        expr.convertUntypedToOther,
                        comparer,
                        context,
                        specVersion);
            };
        }
    }
}

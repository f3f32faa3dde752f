package com.welromex.ee.update;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.PushElaborator;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An expression representing a copy-modify (transform) operation, using XQuery update syntax.
 */
public class CopyModifyExpression extends Expression {

    /**
     * Passed to PendingUpdateList.apply when the modify clause is applied, and exported as the
     * "val" attribute.
     */
    private final int validationMode;
    private final Operand updateOp;        // Covers the modify expression
    private final Operand returnOp;
    private final Operand copyBindingsOp;

    /**
     * Constructor for the expression
     *
     * @param updateExp expression that performs the modifications on the copied nodes
     * @param returnExp expression defining the final result of the copy-modify expression
     * @param validationMode the validation mode to be used (DEFAULT, STRICT, LAX, SKIP)
     */
    public CopyModifyExpression(Expression updateExp, Expression returnExp, int validationMode) {
        updateOp = new Operand(this, updateExp, OperandRole.SINGLE_ATOMIC);
        returnOp = new Operand(this, returnExp, OperandRole.SAME_FOCUS_ACTION);
        copyBindingsOp = new Operand(this, returnExp, OperandRole.SINGLE_ATOMIC);
        this.validationMode = validationMode;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(updateOp, returnOp, copyBindingsOp);
    }

    /**
     * Get the update expression (that is, the "modify" part
     * @return the modify expression
     */

    public Expression getUpdateExp() {
        return updateOp.getChildExpression();
    }

    public void setUpdateExp(Expression updateExp) {
        updateOp.setChildExpression(updateExp);
    }

    /**
     * Get the return expression (the "return" part)
     * @return the return expression
     */

    public Expression getReturnExp(){
        return returnOp.getChildExpression();
    }

    public void setReturnExp(Expression returnExp) {
        returnOp.setChildExpression(returnExp);
    }

    /**
     * Get the expression in the "copy" part that performs the variable declarations
     * @return the copy bindings expression
     */

    public Expression getCopyBindings() {
        return copyBindingsOp.getChildExpression();
    }

    public void setCopyBindings(Expression copyBindings) {
        copyBindingsOp.setChildExpression(copyBindings);
    }

    /**
     * Compute the static cardinality of this expression
     * @return the computed cardinality
     */

    @Override
    protected int computeCardinality() {
        // Only the return clause produces a value; the modify clause only contributes pending
        // updates, so it has no bearing on cardinality or item type.
        return getReturnExp().getCardinality();
    }

    /**
     * Get the item type of the value returned by this instruction
     *
     * @return the item type returned by the child instruction
     */

    public ItemType getItemType() {
        return getReturnExp().getItemType();
    }

    /**
     * Ask whether this is an updating expression
     * @return false
     */

    public boolean isUpdatingExpression() {
        return false;     // from the caller's viewpoint anyway, though it may have side-effects
    }

    /**
     * Get the display name of this expression
     * @return the string "copy-modify" by convention
     */

    @Override
    public String getExpressionName() {
        return "copy-modify";
    }

    /**
     * Do post-Binding checks on contained expressions
     *
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        // The modify clause must be updating (or () or error()), and the return clause must not
        // be. The two checks raise different error codes, XUST0002 and XUST0001.
        if (ExpressionTool.isNotAllowedInUpdatingContext(getUpdateExp())) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())", "XUST0002");
        }
        if (getReturnExp().isUpdatingExpression()) {
            throw new XPathException(
                    "Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The constructor takes no bindings argument, so the copied bindings are installed
        // separately below. Without that line the copy would not carry a copy of this expression's
        // bindings.
        CopyModifyExpression exp =new CopyModifyExpression(
                getUpdateExp().copy(rebindings),
                getReturnExp().copy(rebindings),
                validationMode);
        ExpressionTool.copyLocationInfo(this, exp);
        exp.setCopyBindings(getCopyBindings().copy(rebindings));
        return exp;
    }

    /**
     * Get the implementation method for this expression
     *
     * @return an integer constant, indicating that this expression supports the
     * iterate, process and evaluate methods
     */

    @Override
    public int getImplementationMethod() {
        // All three modes go through the elaborator, and each mode applies the updates before
        // evaluating the return clause.
        return Expression.ITERATE_METHOD | Expression.PROCESS_METHOD | Expression.EVALUATE_METHOD;
    }

    /**
     * Output an explanation of this expression tree to the diagnostic destination, for use
     * in diagnostics.
     *
     * @param out the ExpressionPresenter to be used for the diagnostic output
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("copyModify", this);
        out.emitAttribute("val", Validation.describe(validationMode));
        out.setChildRole("bindings");
        getCopyBindings().export(out);
        out.setChildRole("modify");
        getUpdateExp().export(out);
        out.setChildRole("return");
        getReturnExp().export(out);
        out.endElement();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // A new elaborator is made on every call, so nothing is cached between evaluations.
        return makeElaborator().elaborateForPull().iterate(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return makeElaborator().elaborateForItem().eval(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        dispatchTailCall(makeElaborator().elaborateForPush().processLeavingTail(output, context));
    }

    /**
     * The order is: register the updates, apply them to the copies, then check XUDY0014. Because
     * the check runs after apply, the trees are already modified when that error is raised.
     */
    private void doUpdates(XPathContext context) throws XPathException {
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList(
                getRetainedStaticContext().getImportedSchema());

        // Register and apply the pending updates.
        getUpdateExp().makeElaborator().elaborateForUpdate().registerUpdates(context, pul);
        pul.apply(context, validationMode);

        // For conformance, we need to check the XUDY0014 conditions.
        // The nodes updated by updateExp must be copies created by the
        // copies expression.
        Set<NodeInfo> copiedNodes = new HashSet<>();
        // The bindings are evaluated again here. Every item they yield is cast to NodeInfo, so
        // they must yield only nodes.
        SequenceTool.supply(getCopyBindings().iterate(context), node -> copiedNodes.add((NodeInfo) node));
        // If the update list touched no trees, containsAll on an empty collection is true and the
        // check passes.
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            throw new XPathException(
                    "A node that was not created during the copy phase has been updated during the modify phase")
                    .withErrorCode("XUDY0014")
                    .withLocation(getLocation())
                    .withXPathContext(context);
        }
    }

    @Override
    public Elaborator getElaborator() {
        return new CopyModifyExpressionElaborator();
    }

    /**
     * Each evaluator form runs doUpdates before the return clause, so the return clause sees the
     * modified copies. The return evaluator is elaborated once and reused on every evaluation.
     */
    private static class CopyModifyExpressionElaborator extends PushElaborator {

        @Override
        public PushEvaluator elaborateForPush() {
            CopyModifyExpression expr = (CopyModifyExpression) getExpression();
            PushEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForPush();
            return (output, context) -> {
                expr.doUpdates(context);
                return returnEval.processLeavingTail(output, context);
            };
        }

        @Override
        public ItemEvaluator elaborateForItem() {
            CopyModifyExpression expr = (CopyModifyExpression) getExpression();
            ItemEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForItem();
            return context -> {
                expr.doUpdates(context);
                return returnEval.eval(context);
            };
        }

        @Override
        public PullEvaluator elaborateForPull() {
            CopyModifyExpression expr = (CopyModifyExpression) getExpression();
            PullEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForPull();
            return context -> {
                expr.doUpdates(context);
                return returnEval.iterate(context);
            };
        }

    }

}

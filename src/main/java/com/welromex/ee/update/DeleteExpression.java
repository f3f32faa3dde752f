/*
 * Turns "delete node(s)" into pending delete actions. The elaborator prepares a pull evaluator for
 * the target once; the returned lambda then iterates the target at update time, checks that each
 * item is a node in a mutable tree, and adds one DeleteAction per node to the pending update list.
 * Nothing is removed here: the actions change the tree only when the list is applied, in delete
 * phase 5, after renames, inserts and replacements.
 */
package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * An expression that deletes nodes: "delete node(s) TargetExpr"
 */
public class DeleteExpression extends BasicUpdatingExpression {

    private final Operand targetOp;

    /**
     * Create a delete expression
     *
     * @param target the expression selecting the nodes to be deleted
     */
    public DeleteExpression(Expression target) {
        targetOp = new Operand(this, target, OperandRole.INSPECT);
    }

    /**
     * Get the expression selecting the nodes to be deleted
     *
     * @return the target expression
     */
    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The target is copied with the same rebindings so that its variable references point at
        // the copied bindings, and location info is copied so that errors from the copy report the
        // same source position.
        DeleteExpression exp = new DeleteExpression(getTargetExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "delete";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("delete", this);
        getTargetExpression().export(out);
        out.endElement();
    }

    @Override
    public Elaborator getElaborator() {
        return new DeleteElaborator();
    }

    private static class DeleteElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            DeleteExpression expr = (DeleteExpression) getExpression();
            // The target is elaborated once, when the update evaluator is built, and every
            // evaluation of the lambda reuses that evaluator.
            PullEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForPull();
            return (context, pul) -> {
                // Every selected node gets its own action; deleting nothing is allowed.
                SequenceIterator iter = targetEval.iterate(context);
                Item item;
                while ((item = iter.next()) != null) {
                    // Any atomic value or other non-node item among the targets stops the
                    // evaluation with XUTY0007.
                    if (!(item instanceof NodeInfo)) {
                        throw expr.dynamicError("The target of a delete expression must be a sequence of nodes",
                                "XUTY0007", context);
                    }
                    // Here updatable raises SXUP0081 for a node whose tree cannot be modified. The
                    // originator gives the action this expression's location.
                    DeleteAction action = new DeleteAction(expr.updatable((NodeInfo) item, context));
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl) pul).add(action);
                }
            };
        }
    }
}

/*
 * Turns "replace value of node" into a ReplaceValueAction: the target is evaluated and checked,
 * the replacement items are joined into one string, and comment and processing-instruction values
 * are checked for forbidden sequences. Nothing changes until the pending update list applies the
 * action. ReplaceNodeExpression inherits both operands and overrides the elaborator, copy and
 * export.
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
import net.sf.saxon.type.Type;

/**
 * An expression that replaces the value of a node: "replace value of node TargetExpr with ExprSingle"
 */
public class ReplaceValueExpression extends BasicUpdatingExpression {

    /**
     * An INSPECT operand: the target node itself is used, not its value.
     */
    private final Operand targetOp;
    /**
     * Declared SINGLE_ATOMIC; the evaluator below still iterates it as a sequence and joins the
     * items.
     */
    private final Operand replacementOp;

    /**
     * Create a replace value expression
     *
     * @param target      the node whose value is replaced
     * @param replacement the expression giving the new value, atomized and joined with single spaces
     */
    public ReplaceValueExpression(Expression target, Expression replacement) {
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
    }

    /**
     * Get the expression selecting the target node
     *
     * @return the target expression
     */
    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    /**
     * Get the expression giving the new value (for replace node, the replacement nodes)
     *
     * @return the replacement expression
     */
    public Expression getReplacementExpression() {
        return replacementOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        // Target first, then replacement, the same order that export writes them.
        return operandList(targetOp, replacementOp);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // Only the two operands are copied; the subclass overrides this to keep its extra flags.
        ReplaceValueExpression exp = new ReplaceValueExpression(
                getTargetExpression().copy(rebindings), getReplacementExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "replaceValue";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("replaceValue", this);
        getTargetExpression().export(out);
        getReplacementExpression().export(out);
        out.endElement();
    }

    @Override
    public Elaborator getElaborator() {
        return new ReplaceValueElaborator();
    }

    private static class ReplaceValueElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            ReplaceValueExpression expr = (ReplaceValueExpression) getExpression();
            PullEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForPull();
            // Evaluators are built once per elaboration and shared by every call of the lambda.
            PullEvaluator replacementEval = expr.getReplacementExpression().makeElaborator().elaborateForPull();
            return (context, pul) -> {
                NodeInfo target = expr.evaluateTarget(targetEval, context, "XUTY0008");
                int kind = target.getNodeKind();
                // The same kinds are rejected as in replace node, with the same code.
                if (kind == Type.DOCUMENT || kind == Type.NAMESPACE) {
                    throw expr.dynamicError("The target of replace value must not be a document or namespace node",
                            "XUTY0008", context);
                }
                // The new value is the string values of the replacement items joined by single spaces.
                StringBuilder value = new StringBuilder();
                SequenceIterator iter = replacementEval.iterate(context);
                Item item;
                while ((item = iter.next()) != null) {
                    // Example: items "a", 1 and "b" give "a 1 b". An empty sequence gives the
                    // empty string.
                    if (value.length() > 0) {
                        value.append(' ');
                    }
                    value.append(item.getStringValue());
                }
                String newValue = value.toString();
                // Example: "a--b" and "note-" are rejected, while "-note" is accepted.
                if (kind == Type.COMMENT && (newValue.contains("--") || newValue.endsWith("-"))) {
                    throw expr.dynamicError("Invalid value for a comment: " + newValue, "XQDY0072", context);
                }
                // Example: "x?>y" is rejected because it would end the instruction early.
                if (kind == Type.PROCESSING_INSTRUCTION && newValue.contains("?>")) {
                    throw expr.dynamicError("Invalid value for a processing instruction: " + newValue,
                            "XQDY0026", context);
                }
                // The target is converted to an updatable node here, so a node that cannot be
                // updated fails during evaluation, before any update is applied.
                ReplaceValueAction action = new ReplaceValueAction(expr.updatable(target, context), newValue);
                action.setOriginator(expr);
                ((PendingUpdateListImpl) pul).add(action);
            };
        }
    }
}

package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;

/**
 * Superclass of the XQuery Update expressions insert, delete, rename, replace node and replace value.
 * An updating expression returns no value: its effect is to add actions to a pending update list.
 */
public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Ask whether this is an updating expression
     *
     * @return true
     */
    @Override
    public boolean isUpdatingExpression() {
        return true;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * Get the item type of the result, which is always empty
     *
     * @return the type of the empty sequence
     */
    @Override
    public ItemType getItemType() {
        return ErrorType.getInstance();
    }

    /**
     * Check that no operand of this expression is itself an updating expression
     *
     * @throws XPathException (XUST0001) if an operand is updating
     */
    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        for (Operand o : operands()) {
            Expression child = o.getChildExpression();
            child.checkForUpdatingSubexpressions();
            if (child.isUpdatingExpression()) {
                throw new XPathException("The operands of the " + getExpressionName() +
                        " expression must not be updating expressions", "XUST0001")
                        .withLocation(getLocation());
            }
        }
    }

    /**
     * Evaluate the target of an update: it must be exactly one node
     *
     * @param targetEval evaluator for the target expression
     * @param context    the dynamic context
     * @param errorCode  error code used when the target is not a single node
     * @return the target node
     * @throws XPathException XUDY0027 if the target is empty, errorCode if it is not a single node
     */
    protected NodeInfo evaluateTarget(PullEvaluator targetEval, XPathContext context, String errorCode)
            throws XPathException {
        SequenceIterator iter = targetEval.iterate(context);
        Item first = iter.next();
        if (first == null) {
            throw dynamicError("The target of the " + getExpressionName() + " expression must not be empty",
                    "XUDY0027", context);
        }
        if (!(first instanceof NodeInfo) || iter.next() != null) {
            throw dynamicError("The target of the " + getExpressionName() + " expression must be a single node",
                    errorCode, context);
        }
        return (NodeInfo) first;
    }

    /**
     * Check that a target node belongs to an updatable tree
     *
     * @param node    the target node
     * @param context the dynamic context
     * @return the node as a mutable node
     * @throws XPathException (SXUP0081) if the node cannot be updated
     */
    protected MutableNodeInfo updatable(NodeInfo node, XPathContext context) throws XPathException {
        if (!(node instanceof MutableNodeInfo)) {
            throw dynamicError("Target node of the " + getExpressionName() + " expression is not updatable",
                    "SXUP0081", context);
        }
        return (MutableNodeInfo) node;
    }

    /**
     * Make a dynamic error located at this expression
     *
     * @param message   the error message
     * @param errorCode the error code
     * @param context   the dynamic context
     * @return the error, to be thrown by the caller
     */
    protected XPathException dynamicError(String message, String errorCode, XPathContext context) {
        return new XPathException(message, errorCode).withLocation(getLocation()).withXPathContext(context);
    }
}

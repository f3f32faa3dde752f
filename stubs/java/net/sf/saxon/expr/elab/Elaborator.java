// Stand-in for the engine class Elaborator: only what this project calls.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * Builds evaluator lambdas from the expression given to setExpression; pull wraps evaluateItem,
 * with null as an empty iterator.
 */
public abstract class Elaborator {

    private Expression expression;

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public PullEvaluator elaborateForPull() {
        Expression expr = expression;
        if ((expr.getImplementationMethod() & Expression.ITERATE_METHOD) != 0) {
            return expr::iterate;
        }
        return context -> {
            Item item = expr.evaluateItem(context);
            return item == null ? EmptyIterator.INSTANCE : item.iterate();
        };
    }

    public ItemEvaluator elaborateForItem() {
        return expression::evaluateItem;
    }

    public PushEvaluator elaborateForPush() {
        Expression expr = expression;
        return (output, context) -> {
            expr.process(output, context);
            return null;
        };
    }

    public UpdateEvaluator elaborateForUpdate() {
        return expression::evaluatePendingUpdates;
    }
}

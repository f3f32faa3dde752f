// Stand-in for the engine class ExpressionTool: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.style.Compilation;

public class ExpressionTool {

    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            return true;
        }
        if (iterator.next() != null) {
            throw new XPathException("Effective boolean value is not defined for a sequence of two or more items starting with an atomic value", "FORG0006");
        }
        return first.effectiveBooleanValue();
    }

    public static void copyLocationInfo(Expression from, Expression to) {
        if (from != null && to != null && from.getLocation() != null) {
            to.setLocation(from.getLocation());
        }
    }

    /**
     * Only an empty Literal counts as vacuous here. The engine asks the expression itself whether
     * it is vacuous, so it treats more expressions as allowed.
     */
    public static boolean isNotAllowedInUpdatingContext(Expression exp) {
        boolean vacuous = exp instanceof Literal && ((Literal) exp).getGroundedValue().head() == null;
        return !exp.isUpdatingExpression() && !vacuous;
    }

    public static Sequence eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        return SequenceTool.toGroundedValue(exp.iterate(context));
    }

    public static void clearStreamabilityData(Expression exp) {
        exp.setStreamabilityData(null);
        for (Operand o : exp.operands()) {
            clearStreamabilityData(o.getChildExpression());
        }
    }

    public static void setDeepRetainedStaticContext(Expression exp, RetainedStaticContext rsc) {
        exp.setRetainedStaticContext(rsc);
        for (Operand o : exp.operands()) {
            setDeepRetainedStaticContext(o.getChildExpression(), rsc);
        }
    }

    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static void rebindVariableReferences(Expression exp, Binding oldBinding, Binding newBinding) {
        if (exp instanceof VariableReference && ((VariableReference) exp).getBinding() == oldBinding) {
            ((VariableReference) exp).fixup(newBinding);
        }
        for (Operand op : exp.operands()) {
            rebindVariableReferences(op.getChildExpression(), oldBinding, newBinding);
        }
    }

    public interface ExpressionAction {
        boolean process(Expression expression, Object result) throws XPathException;
    }

    public static void processExpressionTree(Expression root, Object result, ExpressionAction action) throws XPathException {
        if (!action.process(root, result)) {
            for (Operand o : root.operands()) {
                processExpressionTree(o.getChildExpression(), result, action);
            }
        }
    }

    public static Operand findOperand(Expression parentExpression, Expression childExpression) {
        for (Operand o : parentExpression.operands()) {
            if (o.getChildExpression() == childExpression) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns the body untouched. The engine optimizes the component body at this point.
     */
    public static Expression optimizeComponentBody(Expression body, Compilation compilation, ExpressionVisitor visitor,
                                                   ContextItemStaticInfo cisi, boolean extractGlobals) throws XPathException {
        return body;
    }

    /**
     * Allocates no slots and returns nextFree unchanged, so the stack frame map is left as it was.
     * The engine numbers the local variable bindings and returns the next free slot.
     */
    public static int allocateSlots(Expression exp, int nextFree, SlotManager frame) {
        return nextFree;
    }
}

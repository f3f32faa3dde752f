// Stand-in for the engine class ExpressionTool: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.StaticProperty;

public class ExpressionTool {

    public static void copyLocationInfo(Expression from, Expression to) {
        if (from != null && to != null && from.getLocation() != null) {
            to.setLocation(from.getLocation());
        }
    }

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
}

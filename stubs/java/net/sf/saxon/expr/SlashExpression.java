// Stand-in for the engine class SlashExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class SlashExpression extends Expression {

    private final Operand start;
    private final Operand step;

    public SlashExpression(Expression start, Expression step) {
        this.start = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.step = new Operand(this, step, new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.TRANSMISSION, null));
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(start, step);
    }

    /**
     * Always throws, whereas Saxon converts a path expression into a match pattern.
     */
    public Pattern toPattern(Configuration config, boolean streaming) throws XPathException {
        throw new XPathException("Converting " + getExpressionName() + " to a pattern is done by the host engine");
    }
}

// Stand-in for the engine class FilterExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public class FilterExpression extends Expression {

    public static final OperandRole FILTER_PREDICATE =
            new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.INSPECTION, SequenceType.ANY_SEQUENCE);

    private final Operand base;
    private final Operand filter;

    public FilterExpression(Expression base, Expression filter) {
        this.base = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.filter = new Operand(this, filter, FILTER_PREDICATE);
    }

    public Expression getBase() {
        return base.getChildExpression();
    }

    public Expression getFilter() {
        return filter.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(base, filter);
    }

    @Override
    public String getExpressionName() {
        return "filter";
    }
}

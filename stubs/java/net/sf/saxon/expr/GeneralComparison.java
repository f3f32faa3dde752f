// Stand-in for the engine class GeneralComparison: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;

public class GeneralComparison extends Expression implements ComparisonExpression {

    private final Operand lhs;
    private final Operand rhs;
    private final OperatorSymbol operator;
    private AtomicComparer comparer;

    public GeneralComparison(Expression p0, OperatorSymbol op, Expression p1) {
        lhs = new Operand(this, p0, OperandRole.SINGLE_ATOMIC);
        rhs = new Operand(this, p1, OperandRole.SINGLE_ATOMIC);
        operator = op;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(lhs, rhs);
    }

    @Override
    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    @Override
    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    public OperatorSymbol getOperator() {
        return operator;
    }

    @Override
    public OperatorSymbol getSingletonOperator() {
        switch (operator) {
            case EQUALS:
                return OperatorSymbol.FEQ;
            case LT:
                return OperatorSymbol.FLT;
            case LE:
                return OperatorSymbol.FLE;
            case GT:
                return OperatorSymbol.FGT;
            case GE:
                return OperatorSymbol.FGE;
            default:
                return operator;
        }
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    @Override
    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    @Override
    public StringCollator getStringCollator() {
        // With no comparer set, the stub falls back to the codepoint collator, whereas the
        // engine's class reads the collator straight from its comparer.
        return comparer == null ? CodepointCollator.getInstance() : comparer.getCollator();
    }

    @Override
    public boolean convertsUntypedToOther() {
        return true;
    }
}

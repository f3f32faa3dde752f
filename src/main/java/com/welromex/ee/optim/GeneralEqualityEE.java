package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * A general comparison for equality (=) made by the optimizer of this edition, for example when an
 * indexed filter is turned back into an ordinary filter. It is exported as a "gcEE" element, which
 * the package loader of this edition reads back.
 */
public class GeneralEqualityEE extends GeneralComparison {

    /**
     * Create a general comparison for equality
     *
     * @param p0 the first operand
     * @param op the operator, {@link OperatorSymbol#EQUALS}
     * @param p1 the second operand
     */
    public GeneralEqualityEE(Expression p0, OperatorSymbol op, Expression p1) {
        super(p0, op, p1);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralEqualityEE gc = new GeneralEqualityEE(getLhsExpression().copy(rebindings), getOperator(),
                getRhsExpression().copy(rebindings));
        // The comparer is shared, as it was fixed when this comparison was type-checked.
        gc.setAtomicComparer(getAtomicComparer());
        ExpressionTool.copyLocationInfo(this, gc);
        return gc;
    }

    @Override
    public String getExpressionName() {
        return "gcEE";
    }

    /**
     * Export as a "gcEE" element with the operator "=" and the comparer as attributes and the two
     * operands as children, the form read back by the package loader.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("gcEE", this);
        out.emitAttribute("op", "=");
        out.emitAttribute("comp", getAtomicComparer().save());
        getLhsExpression().export(out);
        getRhsExpression().export(out);
        out.endElement();
    }
}

/*
 * Evaluates one expression to a single numeric value for a comparison operand; hashing and
 * equality rest on the expression alone.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * A Characteristic corresponding to one operand of a numeric comparison
 */
public class NumericComparisonOperand extends Characteristic<NumericValue> {

    Expression exp;

    public NumericComparisonOperand(Expression exp) {
        this.exp = exp;
    }

    public NumericValue evaluate(XPathContext context) throws XPathException {
        // The cast assumes the item is numeric; an empty result comes back as null.
        return (NumericValue)exp.evaluateItem(context);
    }

    public int hashCode() {
        return exp.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof NumericComparisonOperand && exp.isEqual(((NumericComparisonOperand)obj).exp);
    }

    public String toString() {
        return exp.toString();
    }
}

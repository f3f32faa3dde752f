package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * A Characteristic corresponding to the first operand X of a predicate contains(X, ' token '): the
 * set of hash codes of the codepoint collation keys of the space-separated pieces of the string
 * value of X. If X contains ' token ', then 'token' is one of these pieces, so a token whose hash
 * is absent from the set cannot be contained.
 */
public class TokenMatchOperand extends Characteristic<IntSet> {

    Expression exp;

    public TokenMatchOperand(Expression exp) {
        this.exp = exp;
    }

    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        StringCollator collator = CodepointCollator.getInstance();
        IntHashSet keys = new IntHashSet();
        // Split on the space character alone, the separator that the optimized predicate tests
        // for, so that a token holding other whitespace is still found.
        for (String piece : exp.evaluateAsString(context).toString().split(" ")) {
            if (!piece.isEmpty()) {
                keys.add(collator.getCollationKey(StringView.of(piece)).hashCode());
            }
        }
        return keys;
    }

    @Override
    public int hashCode() {
        return exp.hashCode() ^ 0x70c3;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TokenMatchOperand && exp.isEqual(((TokenMatchOperand) obj).exp);
    }

    @Override
    public String toString() {
        return "tokens(" + exp + ")";
    }
}

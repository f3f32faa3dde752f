/*
 * Turns one operand of a comparison into a set of integer keys: each item's string value goes
 * through the collator to a collation key, and that key's hash code is stored. Whether to iterate
 * a sequence or read a single item is fixed at construction from the expression's static
 * cardinality.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntEmptySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A Characteristic corresponding to one operand of a general comparison
 */
public class GeneralComparisonOperand extends Characteristic<IntSet> {

    Expression exp;
    boolean multiValued;
    StringCollator collator;

    public GeneralComparisonOperand(StringCollator collator, Expression exp) {
        this.collator = collator;
        this.exp = exp;
        // Decided once from the static cardinality, so a single-valued expression never builds a
        // hash set.
        multiValued = Cardinality.allowsMany(exp.getCardinality());
    }

    public IntSet evaluate(XPathContext context) throws XPathException {
        if (multiValued) {
            SequenceIterator<?> iter = exp.iterate(context);
            final IntHashSet keys = new IntHashSet();
            // Items that collate as equal give equal keys and hashes, so duplicates collapse into
            // one entry.
            iter.forEachOrFail(each -> keys.add(collator.getCollationKey(each.getStringValueCS()).hashCode()));
            return keys;
        } else {
            Item item = exp.evaluateItem(context);
            if (item == null) {
                // An empty operand yields the empty set rather than null.
                return IntEmptySet.getInstance();
            } else {
                return new IntSingletonSet(collator.getCollationKey(item.getStringValueCS()).hashCode());
            }
        }
    }

    public int hashCode() {
        return exp.hashCode();
    }

    public boolean equals(Object obj) {
        // Operands match only when the expressions are equal and the collators are equal; hashCode
        // uses the expression alone, which stays consistent with this.
        return obj instanceof GeneralComparisonOperand && exp.isEqual(((GeneralComparisonOperand)obj).exp)
                && collator.equals(((GeneralComparisonOperand)obj).collator);
    }

    public String toString() {
        return exp.toString();
    }
}

/*
 * Recognises patterns whose predicate is an equality comparison, general "=" or value "eq", whose
 * right-hand side is a string literal. For each one it adds a hashed-string precondition to the
 * rule. That precondition pairs an operand, built from the left-hand side and the comparison's own
 * collator, with the literal's collation key under that same collator. The base pattern is then
 * passed to GeneralPatternOptimizer, so conditions from both parts are added to the same maps. One
 * shared instance serves all callers, and process assumes appliesTo has returned true.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

public class EqualityPatternOptimizer extends PatternOptimizer {

    private static final EqualityPatternOptimizer THE_INSTANCE = new EqualityPatternOptimizer();

    public static EqualityPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate)pattern).getPredicate();
            if (exp instanceof ComparisonExpression) {
                // Only a literal on the right is accepted, so a predicate such as 'a' = @x is not
                // recognised.
                if (exp instanceof GeneralComparison &&
                        ((ComparisonExpression)exp).getRhsExpression() instanceof StringLiteral &&
                        ((GeneralComparison)exp).getSingletonOperator() == OperatorSymbol.FEQ) {
                    return true;
                }
                // Value comparisons get the same test as general comparisons, so eq is handled
                // exactly like =.
                if (exp instanceof ValueComparison &&
                        ((ComparisonExpression)exp).getRhsExpression() instanceof StringLiteral &&
                        ((ValueComparison)exp).getSingletonOperator() == OperatorSymbol.FEQ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        Expression exp = ((PatternWithPredicate)pattern).getPredicate();
        Expression lhs = ((ComparisonExpression) exp).getLhsExpression();
        // Both the operand and the literal's key use the comparison's collator, so strings that
        // this collator counts as equal produce equal keys.
        StringCollator collator = ((ComparisonExpression)exp).getStringCollator();
        GeneralComparisonOperand chic = new GeneralComparisonOperand(collator, lhs);
        // From here on the operand returned from the shared characteristics map is used, so the
        // precondition refers to that instance.
        chic = (GeneralComparisonOperand)allocateCharacteristic(characteristics, chic);
        AtomicMatchKey key = collator.getCollationKey(((StringLiteral) ((ComparisonExpression) exp).getRhsExpression()).getUnicodeString());
        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        addPrecondition(rule, preconditions, p);
        // also process the base pattern
        if (pattern instanceof BasePatternWithPredicate) {
            Pattern base = ((BasePatternWithPredicate)pattern).getBasePattern();
            // For a pattern such as item[@x='a'], the base item is processed after the predicate's
            // precondition has been registered.
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }
    }

}

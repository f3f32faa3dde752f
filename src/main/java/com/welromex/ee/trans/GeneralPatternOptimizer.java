package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;

/**
 * The pattern optimizer that accepts any pattern and hands it to the first specific optimizer
 * that recognises it. It handles two forms itself: a pattern such as a/b or a//b, whose upper
 * pattern must match the parent or an ancestor, and a predicate comparing a singleton numeric
 * operand with = or eq against an integer literal. A pattern that none recognises yields no
 * preconditions.
 */
public class GeneralPatternOptimizer extends PatternOptimizer {

    private static final GeneralPatternOptimizer THE_INSTANCE = new GeneralPatternOptimizer();

    /**
     * Get the singleton instance
     *
     * @return the general pattern optimizer
     */
    public static GeneralPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    private final PatternOptimizer[] specificOptimizers = {
            EqualityPatternOptimizer.getInstance(),
            ContainsTokenPatternOptimizer.getInstance()
    };

    @Override
    public boolean appliesTo(Pattern pattern) {
        return true;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {
        if (pattern instanceof AncestorQualifiedPattern) {
            AncestorQualifiedPattern aqp = (AncestorQualifiedPattern) pattern;
            Characteristic chic = allocateCharacteristic(characteristics, new AncestorCharacteristic(
                    aqp.getUpperPattern(), aqp.getUpwardsAxis() == AxisInfo.PARENT));
            addPrecondition(rule, preconditions, new Precondition.BooleanPrecondition(chic));
            process(rule, aqp.getBasePattern(), preconditions, characteristics);
            return;
        }
        Int64Value required = numericComparand(pattern);
        if (required != null) {
            Expression lhs = ((ComparisonExpression) ((PatternWithPredicate) pattern).getPredicate()).getLhsExpression();
            Characteristic chic = allocateCharacteristic(characteristics, new NumericComparisonOperand(lhs));
            addPrecondition(rule, preconditions,
                    new Precondition.NumericComparisonPrecondition(chic, required.longValue()));
            if (pattern instanceof BasePatternWithPredicate) {
                process(rule, ((BasePatternWithPredicate) pattern).getBasePattern(), preconditions, characteristics);
            }
            return;
        }
        for (PatternOptimizer optimizer : specificOptimizers) {
            if (optimizer.appliesTo(pattern)) {
                optimizer.process(rule, pattern, preconditions, characteristics);
                return;
            }
        }
    }

    /**
     * Get the integer that a predicate of the form X = n or X eq n requires, where X always yields
     * exactly one number
     *
     * @param pattern the pattern
     * @return the integer literal n, or null if the pattern is not of this form
     */
    private static Int64Value numericComparand(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate &&
                ((PatternWithPredicate) pattern).getPredicate() instanceof ComparisonExpression) {
            ComparisonExpression comp = (ComparisonExpression) ((PatternWithPredicate) pattern).getPredicate();
            Expression lhs = comp.getLhsExpression();
            if (comp.getSingletonOperator() == OperatorSymbol.FEQ &&
                    comp.getRhsExpression() instanceof Literal &&
                    ((Literal) comp.getRhsExpression()).getGroundedValue() instanceof Int64Value &&
                    lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                    lhs.getItemType() instanceof BuiltInAtomicType &&
                    Type.isGuaranteedComparable((BuiltInAtomicType) lhs.getItemType(), BuiltInAtomicType.INTEGER, false)) {
                return (Int64Value) ((Literal) comp.getRhsExpression()).getGroundedValue();
            }
        }
        return null;
    }
}

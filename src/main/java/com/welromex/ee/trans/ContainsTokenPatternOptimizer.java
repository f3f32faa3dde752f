/*
 * Recognises template patterns whose predicate is a two-argument contains() call with a
 * string-literal second argument under the codepoint default collation. The literal must be a
 * single token with exactly one space on each side. For such a pattern it registers a
 * hashed-string precondition on the rule, tied to a token-match operand built from the first
 * argument. One shared instance serves all callers; appliesTo is the gate, and process relies on
 * its checks when it casts without testing.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Whitespace;

public class ContainsTokenPatternOptimizer extends PatternOptimizer {

    private static final ContainsTokenPatternOptimizer THE_INSTANCE = new ContainsTokenPatternOptimizer();

    public static ContainsTokenPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate)pattern).getPredicate();
            if (exp.isCallOn(Contains.class)) {
                SystemFunctionCall call = (SystemFunctionCall)exp;
                // All three conditions are needed because process reads argument 1 as a literal
                // and always hashes with the codepoint collator.
                if (call.getArity() == 2 &&
                        call.getArg(1) instanceof StringLiteral &&
                        exp.getRetainedStaticContext().getDefaultCollationName().equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
                    String contained = ((StringLiteral)call.getArg(1)).stringify();
                    // For example " red " passes, while "red", " red blue " and "  red " fail, so
                    // the literal always holds exactly one token.
                    return contained.matches(" [^ ]+ ");
                }
            }
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        Expression exp = ((BasePatternWithPredicate)pattern).getPredicate();
        SystemFunctionCall call = (SystemFunctionCall)exp;
        UnicodeString contained = ((StringLiteral) call.getArg(1)).getUnicodeString();
        // Stripping the surrounding spaces turns " red " into "red", the token whose key is
        // hashed.
        UnicodeString token = Whitespace.trim(contained);
        TokenMatchOperand chic = new TokenMatchOperand(call.getArg(0));
        // From here on the operand returned from the shared characteristics map is used, so the
        // precondition refers to that instance.
        chic = (TokenMatchOperand) allocateCharacteristic(characteristics, chic);
        // This is the codepoint collator, matching the default collation that appliesTo required.
        StringCollator collator = CodepointCollator.getInstance();
        AtomicMatchKey key = collator.getCollationKey(token);
        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        addPrecondition(rule, preconditions, p);

        // The presence of this condition doesn't imply any other preconditions
    }

}

package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;

/**
 * Turns a select expression into a pattern that matches, as they stream past, the nodes the
 * expression selects. The expression is taken relative to the anchor node of the watch that uses
 * the pattern: "." becomes the anchor pattern, and a relative path is matched below the anchor.
 */
public class StreamingPatternMaker {

    private StreamingPatternMaker() {
    }

    /**
     * Make a streaming pattern
     *
     * @param exp     the select expression
     * @param config  the configuration
     * @param reasons a list to which the reason is added if no pattern can be made; may be null
     * @return the pattern, or null if the expression cannot be matched while streaming
     */
    public static Pattern makeStreamingPattern(Expression exp, Configuration config, List<String> reasons) {
        try {
            Pattern pattern = StreamingAdjunct.getStreamingAdjunct(exp).toStreamingPattern(config);
            if (pattern != null) {
                return pattern;
            }
            if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == OperatorSymbol.UNION) {
                Pattern p1 = makeStreamingPattern(((VennExpression) exp).getLhsExpression(), config, reasons);
                Pattern p2 = makeStreamingPattern(((VennExpression) exp).getRhsExpression(), config, reasons);
                return p1 == null || p2 == null ? null : new UnionPattern(p1, p2);
            }
            if (exp instanceof SlashExpression) {
                // The path is matched below the anchor: a/b becomes ./(a/b)
                SlashExpression anchored = new SlashExpression(new ContextItemExpression(), exp.copy(new RebindingMap()));
                return anchored.toPattern(config, true);
            }
            addReason(reasons, "The expression " + exp.toShortString() + " does not select nodes within the streamed subtree");
        } catch (XPathException e) {
            addReason(reasons, "Cannot match " + exp.toShortString() + " while streaming: " + e.getMessage());
        }
        return null;
    }

    private static void addReason(List<String> reasons, String reason) {
        if (reasons != null) {
            reasons.add(reason);
        }
    }
}

package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.GeneralComparisonEqualityFeed;
import com.welromex.ee.stream.feed.GeneralComparisonInequalityFeed;
import com.welromex.ee.stream.feed.GeneralComparisonMinimaxFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;

import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.parser.OperatorSymbol;

/**
 * Adjunct for general comparisons where one operand is streamed: the streamed items are atomized
 * and compared, as they arrive, with the values of the other operand, by the feed for the
 * comparison's operator.
 */
public class GeneralComparisonAdjunct extends StreamingAdjunct {

    /**
     * Get the maker of the feed for the streamed operand
     *
     * @param arg the position of the streamed operand: 0 for the left, 1 for the right
     * @return the maker of a feed that atomizes the streamed items and compares them
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        return (watchManager, out, context) -> {
            GeneralComparison gc = (GeneralComparison) getExpression();
            OperatorSymbol op = gc.getOperator();
            ItemFeed comparison = op == OperatorSymbol.EQUALS
                    ? new GeneralComparisonEqualityFeed(watchManager, gc, arg, out, context)
                    : op == OperatorSymbol.NE
                    ? new GeneralComparisonInequalityFeed(watchManager, gc, arg, out, context)
                    : new GeneralComparisonMinimaxFeed(watchManager, gc, arg, out, context);
            return new TypedValueFeed(comparison, context);
        };
    }
}

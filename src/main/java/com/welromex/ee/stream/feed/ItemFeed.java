package com.welromex.ee.stream.feed;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * A feed that evaluates an expression, or part of one, as the items and streamed nodes it is
 * given arrive. By default each item and node is passed on unchanged to the result feed.
 */
public class ItemFeed extends Feed {

    private final Expression expression;

    /**
     * Create a feed for an expression
     *
     * @param expression the expression whose evaluation the feed performs; may be null
     * @param result     the feed that receives the results
     * @param context    the dynamic context
     */
    public ItemFeed(Expression expression, ItemFeed result, XPathContext context) {
        super(result, context);
        this.expression = expression;
    }

    /**
     * Create a feed with no expression of its own
     *
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public ItemFeed(Feed result, XPathContext context) {
        super(result, context);
        this.expression = null;
    }

    /**
     * Create the last feed of a chain, which delivers to an Outputter
     *
     * @param out     the destination
     * @param context the dynamic context
     */
    protected ItemFeed(Outputter out, XPathContext context) {
        super(out, context);
        this.expression = null;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Get the feed that receives this feed's results. Every feed is an ItemFeed, since no other
     * class can extend Feed.
     *
     * @return the result feed, or null at the end of the chain
     */
    public ItemFeed getResultFeed() {
        return (ItemFeed) getResult();
    }
}

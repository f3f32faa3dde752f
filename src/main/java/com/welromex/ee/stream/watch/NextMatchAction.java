package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * The action for xsl:next-match on a streamed node. Like xsl:apply-imports, the instruction is
 * evaluated for a copy of the node once it has ended, in the mode current when the watch was made,
 * so that it finds the next template rule after the current one.
 */
public class NextMatchAction extends ApplyImportsAction {

    /**
     * Create the action
     *
     * @param exp     the instruction
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public NextMatchAction(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }
}

package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * The action for xsl:apply-imports on a streamed node: the node is taken in as it streams past, as
 * a copy carrying the accumulator values of its nodes, and when it has ended the instruction is
 * evaluated with the copy as the context item, in the mode that was current when the watch was
 * made and with the current template rule of the context.
 */
public class ApplyImportsAction extends ApplyTemplatesAction {

    /**
     * Create the action
     *
     * @param exp     the instruction
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public ApplyImportsAction(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    protected void applyTemplates(XPathContextMajor c, Outputter out) throws XPathException {
        c.setCurrentMode(getMode());
        getExpression().process(out, c);
    }
}

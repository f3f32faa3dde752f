package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.trans.XPathException;

/**
 * This class provides the Adjunct for the xsl:copy-of instruction
 */
public class CopyOfAdjunct extends ComposingAdjunct implements FeedMaker {

    /**
     * Make a CopyOfFeed configured with the copy-namespaces, copy-accumulators and
     * validation settings of the instruction.
     *
     * @param uplevel the feed to receive the results of the expression being modelled by
     *                this composer
     * @return the created ItemFeed
     */
    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed uplevel, XPathContext context) {
        // Each call builds a fresh feed, with settings copied from the instruction at this moment.
        CopyOfFeed feed = new CopyOfFeed(watchManager, uplevel, context);
        CopyOf exp = (CopyOf)getExpression();
        feed.setCopyNamespaces(exp.isCopyNamespaces());
        feed.setCopyAccumulators(exp.isCopyAccumulators());
        // The schema, validation action and schema type are passed together so that the copy is
        // validated the way the instruction specifies.
        feed.setValidationOptions(
                exp.getRetainedStaticContext().getImportedSchema(),
                exp.getValidationAction(),
                exp.getSchemaType());
        return feed;
    }

    /**
     * This method allows an adjunct to make a feed on the fly
     *
     * @param uplevel the feed to which the new feed should be connected to deliver results
     * @return a feed that performs the copy
     * @throws XPathException if a dynamic error is detected
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed uplevel, XPathContext context) throws XPathException {
        // Making a feed on the fly yields the same configured CopyOfFeed as the composing action.
        return makeComposingAction(watchManager, uplevel, context);
    }

}

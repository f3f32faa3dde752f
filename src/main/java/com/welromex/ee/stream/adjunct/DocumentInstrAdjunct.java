/*
 * Streams a document-node constructor by framing the content events with startDocument before them
 * and endDocument after them. When types are not preserved, processLeft first inserts a schema
 * document validator between this feed and the receiver that follows it. processRight uses the
 * same receiver, so the closing event also passes through the validator.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

/**
 * The streaming process for xsl:document passes events through, adding a document validator
 * when types are not preserved. The feed is a ComplexNodeEventFeed to capture start and end events.
 */

public class DocumentInstrAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    public DocumentInstrAdjunct() {}

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new DocumentInstrFeed(getExpression(), out, context);
    }

    public static class DocumentInstrFeed extends ComplexNodeEventFeed {

        public DocumentInstrFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        /**
         * Replacing next means every later event, including endDocument, goes through the
         * validator. Errors are reported as dynamic errors carrying the instruction's location and
         * the context.
         */
        protected void processLeft(XPathContext context) throws XPathException {
            DocumentInstr exp = (DocumentInstr)getExpression();
            try {
                if (!exp.isPreservingTypes()) {
                    Schema schema = exp.getRetainedStaticContext().getImportedSchema();
                    Receiver validator =
                        schema.getDocumentValidator(next, exp.getStaticBaseURIString(), exp.getValidationOptions(), exp.getLocation());
                    next = new ComplexContentOutputter(validator);
                }
                next.startDocument(ReceiverOption.NONE);
            } catch (XPathException e) {
                dynamicError(e.maybeWithLocation(exp.getLocation()).maybeWithContext(context));
            }
        }

        /**
         * Writes to whichever receiver processLeft installed, so processLeft must already have
         * run.
         */
        protected void processRight(XPathContext context) throws XPathException {
            next.endDocument();
        }

    }

}

package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Streaming support for fn:codepoints-to-string()
 */
public class CodepointsToStringStreamer extends StreamingAdjunct implements FeedMaker {

    public CodepointsToStringStreamer() {
    }


    /**
     * This method allows an adjunct to make a feed on the fly
     *
     * @param upvalue the feed to which the new feed should be connected to deliver results
     * @return a feed that collects the codepoints and delivers the resulting string
     * @throws XPathException if a dynamic error is detected
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed upvalue, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), upvalue, context) {
            final StringBuilder buffer = new StringBuilder(64);
            final IntPredicateProxy checker = getConfiguration().getValidCharacterChecker();

            @Override
            public void append(Item item) throws XPathException {
                // After the first invalid codepoint, later items are ignored.
                if (!hasFailed()) {
                    long next = ((IntegerValue) item).longValue();
                    // The range is checked on the long before the cast so that negative or
                    // oversized values are rejected rather than wrapped. For example, 0x100000041
                    // would cast to 0x41.
                    if (next < 0 || next > Integer.MAX_VALUE || !checker.test((int) next)) {
                        dynamicError(new XPathException("Invalid XML character [x " + Long.toHexString(next) + "]", "FOCH0001"));
                        return;
                    }
                    buffer.appendCodePoint((int) ((IntegerValue) item).longValue());
                }
            }

            @Override
            public void close() throws XPathException {
                // The string is emitted only if nothing failed; empty input yields the empty
                // string.
                if (!hasFailed()) {
                    getNextOutputter().append(new StringValue(buffer.toString()));
                    super.close();
                }
                // The buffer is cleared whether or not a failure occurred.
                buffer.setLength(0);
            }


        };
    }
}

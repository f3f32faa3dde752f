package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.StreamTestBase;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.FilteringFeed.FilterResult;

import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

class WatchManagerTest extends StreamTestBase {

    @Test
    void streamingTransformerNeedsALicence() {
        LicenseException e = assertThrows(LicenseException.class,
                () -> config.makeStreamingTransformer(null, null, null, null, context));
        assertTrue(e.getMessage().contains("streaming"), e.getMessage());
    }

    @Test
    void patternWatchHandsSelectedNodesToAFeed() throws XPathException {
        FilteringFeed firstTwo = new FilteringFeed(wm, results(), context, new FilteringFeed.FilterLambda(
                (item, position) -> position <= 2 ? FilterResult.MATCHES : FilterResult.DONE));
        wm.addWatch(new Trigger(element("item"), firstTwo, context), true);
        assertFalse(stream("<list><item>a</item><other>x</other><item>b<i>c</i></item><item>d</item></list>"));
        assertEquals(2, results.size());
        assertEquals("a", results.get(0).getStringValue());
        assertEquals("bc", results.get(1).getStringValue());
    }
}

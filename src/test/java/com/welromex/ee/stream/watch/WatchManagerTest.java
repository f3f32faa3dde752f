/*
 * Checks the watch manager's handling of pattern watches during streaming, along with the licence
 * check for making a streaming transformer. A Trigger on an element pattern hands each selected
 * element to a feed. That feed is either a FilteringFeed keeping the first two items, or an
 * anonymous feed that records the paths of a streamed node's ancestors.
 */
package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.StreamTestBase;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.FilteringFeed.FilterResult;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

class WatchManagerTest extends StreamTestBase {

    @Test
    void streamingTransformerNeedsALicence() {
        // With only null arguments the call fails on the licence check, whose message must mention
        // streaming.
        LicenseException e = assertThrows(LicenseException.class,
                () -> config.makeStreamingTransformer(null, null, null, null, context));
        assertTrue(e.getMessage().contains("streaming"), e.getMessage());
    }

    @Test
    void patternWatchHandsSelectedNodesToAFeed() throws XPathException {
        // The lambda gets each selected item with its 1-based position; positions 1 and 2 match,
        // and the third item answers DONE.
        FilteringFeed firstTwo = new FilteringFeed(wm, results(), context, new FilteringFeed.FilterLambda(
                (item, position) -> position <= 2 ? FilterResult.MATCHES : FilterResult.DONE));
        wm.addWatch(new Trigger(element("item"), firstTwo, context), true);
        // stream returns false because DONE ends the run at the third item; other is never
        // selected, so it takes no position, and the second item's string value includes its
        // child's text, giving bc.
        assertFalse(stream("<list><item>a</item><other>x</other><item>b<i>c</i></item><item>d</item></list>"));
        assertEquals(2, results.size());
        assertEquals("a", results.get(0).getStringValue());
        assertEquals("bc", results.get(1).getStringValue());
    }

    @Test
    void streamedNodesNavigateToTheirAncestors() throws XPathException {
        List<String> paths = new ArrayList<>();
        wm.addWatch(new Trigger(element("b"), new ItemFeed(results(), context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
                // The ancestor axis of b yields a and then the document node, and the root's
                // ancestor-or-self axis yields only the document node, giving /a, / and /.
                for (SequenceIterator<?> i : List.of(node.iterateAncestorAxis(null), ((FleetingNode) node.getRoot()).iterateAncestorOrSelfAxis(null))) {
                    i.forEachOrFail(n -> paths.add(Navigator.getPath((NodeInfo) n)));
                }
                return null;
            }
        }, context), true);
        stream("<a><b/></a>");
        assertEquals("[/a, /, /]", paths.toString());
    }
}

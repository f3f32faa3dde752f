package com.welromex.ee.stream.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.StreamTestBase;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

class CopyFeedTest extends StreamTestBase {

    /** Takes the delivered copies as items, so that the feeds build them as trees of their own */
    ItemFeed collect() {
        return new ItemFeed(results(), context) {
            @Override
            public void append(Item item) {
                results.add(item);
            }
        };
    }

    NodeInfo result(int i) {
        return (NodeInfo) results.get(i);
    }

    @Test
    void copyOfAndSnapshotBuildTheCopiedNodes() throws XPathException {
        wm.addWatch(CopyOfFeed.getWatch(collect(), element("item"), wm, context), true);
        wm.addWatch(SnapshotFeed.getWatch(collect(), element("b"), wm, context), true);
        assertTrue(stream("<doc><item id='1'>a<b>x</b></item><item id='2'/></doc>"));
        assertEquals(3, results.size());
        // the snapshot of b, complete when b ends: its ancestors without their other content
        assertEquals("b", result(0).getLocalPart());
        NodeInfo item = result(0).getParent();
        assertEquals("1", item.getAttributeValue(NamespaceUri.NULL, "id"));
        assertEquals("x", item.getStringValue());
        assertEquals(Type.DOCUMENT, item.getParent().getParent().getNodeKind());
        // the copies of the items, whole
        assertEquals("ax", result(1).getStringValue());
        assertEquals("1", result(1).getAttributeValue(NamespaceUri.NULL, "id"));
        assertEquals("2", result(2).getAttributeValue(NamespaceUri.NULL, "id"));
    }
}

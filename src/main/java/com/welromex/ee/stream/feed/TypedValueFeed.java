package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that atomizes what it receives and passes the atomic values on: a node appended whole
 * is replaced by its typed value, a streamed node by its typed value once it has ended, and an
 * atomic value is passed on as it is.
 */
public class TypedValueFeed extends AtomicItemFeed {

    /**
     * Create the feed
     *
     * @param result  the feed that receives the atomic values
     * @param context the dynamic context
     */
    public TypedValueFeed(ItemFeed result, XPathContext context) {
        super(null, result, context);
    }

    @Override
    public void append(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            processItems(((NodeInfo) item).atomize().iterate(), getNextOutputter());
        } else {
            getNextOutputter().append(item);
        }
    }
}

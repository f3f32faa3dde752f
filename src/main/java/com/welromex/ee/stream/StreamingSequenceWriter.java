package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Receives a sequence as events and items and appends each completed item, a top-level node built
 * from its events included, to a feed.
 */
public class StreamingSequenceWriter extends SequenceWriter {

    private final ItemFeed feed;

    /**
     * Create a writer
     *
     * @param pipe the pipeline configuration
     * @param feed the feed that receives the items
     */
    public StreamingSequenceWriter(PipelineConfiguration pipe, ItemFeed feed) {
        super(pipe);
        this.feed = feed;
    }

    @Override
    public void write(Item item) throws XPathException {
        feed.append(item);
    }
}

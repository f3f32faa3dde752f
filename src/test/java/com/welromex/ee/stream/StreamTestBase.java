package com.welromex.ee.stream;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NamedXNodeType;

/**
 * What the streaming tests share: a configuration and context, a WatchManager, a name test pattern,
 * a feed collecting results, and a parse of a document into the manager.
 */
public abstract class StreamTestBase {

    protected final EnterpriseConfiguration config = (EnterpriseConfiguration) new Processor(true).getUnderlyingConfiguration();
    protected final Controller controller = new Controller(config);
    protected final XPathContextMajor context = controller.newXPathContext();
    protected final WatchManager wm = new WatchManager(controller.makePipelineConfiguration());
    protected final List<Item> results = new ArrayList<>();

    protected StreamTestBase() {
        wm.setXPathContext(context);
    }

    protected Pattern element(String name) {
        return new NodeTestPattern(NamedXNodeType.make(Type.ELEMENT, NamespaceUri.NULL, name, config));
    }

    /** The end of a chain: items, and streamed nodes built as trees, land in results. */
    protected ItemFeed results() {
        return new DecomposingFeed(new ComplexContentOutputter(new SequenceWriter(wm.getPipelineConfiguration()) {
            @Override
            public void write(Item item) {
                results.add(item);
            }
        }), context);
    }

    /** Parse a document into the manager; returns false if a feed stopped the stream early. */
    protected boolean stream(String xml) throws XPathException {
        try {
            Sender.send(new StreamSource(new StringReader(xml)), new ContentDetector(wm), new ParseOptions());
            return true;
        } catch (QuitParsingException e) {
            return false;
        }
    }
}

package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * The WatchManager receives the events of a streamed document. It keeps the stack of the open
 * (fleeting) document and element nodes, asks each registered watch whether it selects each new
 * node, and hands the selected nodes to the watches: a document or element node as it starts and
 * ends, with the events of its subtree sent to the Receiver the watch returns; any other node as
 * an item.
 */
public class WatchManager extends SequenceReceiver {

    /**
     * The registered watches, in order of registration
     */
    protected List<Watch> watchList = new ArrayList<>();

    /**
     * The number of open document and element nodes
     */
    protected int elementStackTop = 0;

    /**
     * One entry per open node: the node, the watches that selected it, and the receivers those
     * watches returned for its subtree (null where a watch wants no events)
     */
    private final List<Level> levels = new ArrayList<>();

    private static class Level {
        final FleetingParentNode node;
        final List<Watch> watches = new ArrayList<>();
        final List<Receiver> receivers = new ArrayList<>();

        Level(FleetingParentNode node) {
            this.node = node;
        }
    }

    /**
     * Watches that this manager opened while a node was open; each is closed and removed at the
     * end of its anchor node
     */
    private final List<Watch> anchoredWatches = new ArrayList<>();

    private final Terminator terminator = new Terminator();
    private XPathContext context;
    private Outputter outputter;
    private MultiAccumulatorWatch multiAccumulatorWatch;
    private String systemId;
    private final StringBuilder pendingText = new StringBuilder();

    /**
     * Create a WatchManager
     *
     * @param pipe the pipeline configuration
     */
    public WatchManager(PipelineConfiguration pipe) {
        super(pipe);
        setPipelineConfiguration(pipe);
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Set the destination of the streamed transformation or query
     *
     * @param outputter the destination
     */
    public void setOutputter(Outputter outputter) {
        this.outputter = outputter;
    }

    public Outputter getOutputter() {
        return outputter;
    }

    /**
     * Get the watch that evaluates the accumulators applicable to the streamed document, if any
     *
     * @return the registered MultiAccumulatorWatch, or null
     */
    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    /**
     * Get the number of nodes currently open, the document node included
     *
     * @return the depth of the current node plus one
     */
    public int getDepth() {
        return elementStackTop;
    }

    /**
     * Ask whether a feed that has its result may stop the stream. This is so only when no other
     * watch is still reading it: the accumulators' watch aside, at most one watch is registered.
     *
     * @return true if an early exit is allowed
     */
    public boolean allowsEarlyExit() {
        int readers = watchList.size() - (multiAccumulatorWatch != null && watchList.contains(multiAccumulatorWatch) ? 1 : 0);
        return readers <= 1;
    }

    /**
     * Register a watch. If nodes are open, the watch is anchored at the current node unless it has
     * an anchor already, and it is tested against the current node too if that has just started.
     *
     * @param watch the watch
     * @param open  true if the watch is to be opened now; a watch opened here while a node is
     *              open is closed and removed at the end of its anchor node
     * @throws XPathException if opening the watch fails
     */
    public void addWatch(Watch watch, boolean open) throws XPathException {
        if (watch.getPipelineConfiguration() == null) {
            watch.setPipelineConfiguration(getPipelineConfiguration());
        }
        if (watch.getAnchorNode() == null && !levels.isEmpty()) {
            watch.setAnchorNode(currentLevel().node);
        }
        if (watch instanceof MultiAccumulatorWatch) {
            multiAccumulatorWatch = (MultiAccumulatorWatch) watch;
        }
        watchList.add(watch);
        if (open) {
            watch.open(terminator);
            if (watch.getAnchorNode() != null) {
                anchoredWatches.add(watch);
            }
        }
    }

    /**
     * Deregister a watch: it is told about no further nodes
     *
     * @param watch the watch
     */
    public void removeWatch(Watch watch) {
        watchList.remove(watch);
        anchoredWatches.remove(watch);
    }

    /**
     * Register any watches arranged in advance for the element now starting. There are none here.
     *
     * @throws XPathException if registering a watch fails
     */
    protected void addPrearrangedWatches() throws XPathException {
    }

    /**
     * Ask whether the current node lies where no watch applies
     *
     * @return false here: every node is offered to the watches
     */
    protected boolean isSkipValidation() {
        return false;
    }

    private Level currentLevel() {
        return levels.get(levels.size() - 1);
    }

    @FunctionalInterface
    private interface Event {
        void sendTo(Receiver out) throws XPathException;
    }

    /**
     * Send an event to the receivers of all open nodes, down to the given level (exclusive)
     */
    private void forward(Event event, int toLevel) throws XPathException {
        for (int i = 0; i < toLevel; i++) {
            for (Receiver r : levels.get(i).receivers) {
                if (r != null) {
                    event.sendTo(r);
                }
            }
        }
    }

    private void openNode(FleetingParentNode node, Event start, Location location) throws XPathException {
        flushText();
        Level level = new Level(node);
        levels.add(level);
        elementStackTop++;
        forward(start, levels.size() - 1);
        addPrearrangedWatches();
        if (isSkipValidation()) {
            return;
        }
        // Watches added while this loop runs are appended, and so are offered the node as well
        for (int i = 0; i < watchList.size(); i++) {
            Watch w = watchList.get(i);
            if (w.matches(node, context)) {
                Receiver r = w.startSelectedParentNode(node, location);
                level.watches.add(w);
                level.receivers.add(r);
                if (r != null) {
                    start.sendTo(r);
                }
            }
        }
    }

    private void closeNode(Event end, Location location) throws XPathException {
        flushText();
        Level level = currentLevel();
        // The end event reaches every receiver before any watch is told that the node has ended;
        // the watches of this node are told in the reverse order of their start
        for (int i = level.receivers.size() - 1; i >= 0; i--) {
            Receiver r = level.receivers.get(i);
            if (r != null) {
                end.sendTo(r);
            }
        }
        forward(end, levels.size() - 1);
        for (int i = level.watches.size() - 1; i >= 0; i--) {
            level.watches.get(i).endSelectedParentNode(location);
        }
        levels.remove(levels.size() - 1);
        elementStackTop--;
        for (Watch w : new ArrayList<>(anchoredWatches)) {
            if (w.getAnchorNode() == level.node) {
                w.close();
                removeWatch(w);
            }
        }
    }

    /**
     * Offer a node without children to the watches
     */
    private void processLeaf(FleetingNode node) throws XPathException {
        if (isSkipValidation()) {
            return;
        }
        for (int i = 0; i < watchList.size(); i++) {
            Watch w = watchList.get(i);
            if (w.matches(node, context)) {
                w.processItem(node);
            }
        }
    }

    private FleetingNode makeLeaf(int kind, NodeName name, UnicodeString value) {
        FleetingParentNode parent = currentLevel().node;
        parent.setHasChildren(true);
        FleetingNode node = new FleetingNode();
        node.setNodeKind(kind);
        node.setNodeName(name);
        node.setStringValue(value);
        node.setParent(parent);
        return node;
    }

    /**
     * Text arrives in pieces; it becomes a text node when the next other event arrives
     */
    private void flushText() throws XPathException {
        if (pendingText.length() > 0 && levels.isEmpty()) {
            // text outside any node belongs to no node that a watch could select
            pendingText.setLength(0);
        } else if (pendingText.length() > 0) {
            FleetingNode text = makeLeaf(Type.TEXT, null, StringView.of(pendingText.toString()));
            pendingText.setLength(0);
            processLeaf(text);
        }
    }

    private FleetingDocumentNode makeDocumentNode() {
        FleetingDocumentNode doc = new FleetingDocumentNode(
                getPipelineConfiguration().getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
        doc.setConfiguration(getPipelineConfiguration().getConfiguration());
        if (systemId != null) {
            doc.setSystemId(systemId);
        }
        doc.setMultiAccumulatorWatch(multiAccumulatorWatch);
        return doc;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() {
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        openNode(makeDocumentNode(), out -> out.startDocument(properties), Loc.NONE);
    }

    @Override
    public void endDocument() throws XPathException {
        closeNode(Receiver::endDocument, Loc.NONE);
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        if (!levels.isEmpty() && levels.get(0).node instanceof FleetingDocumentNode) {
            ((FleetingDocumentNode) levels.get(0).node).setUnparsedEntity(name, systemID, publicID);
        }
        forward(out -> out.setUnparsedEntity(name, systemID, publicID), levels.size());
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        flushText();
        if (levels.isEmpty()) {
            // The input has no document node: one is supplied to hold the elements, but it is not
            // offered to the watches
            levels.add(new Level(makeDocumentNode()));
            elementStackTop++;
        }
        FleetingParentNode parent = currentLevel().node;
        parent.setHasChildren(true);
        FleetingElementNode element = new FleetingElementNode();
        element.setNodeName(elemName);
        element.setTypeAnnotation(type);
        element.setParent(parent);
        element.setNamespaces(namespaces);
        element.setAttributes(attributes);
        openNode(element, out -> out.startElement(elemName, type, attributes, namespaces, location, properties), location);
        for (FleetingNode att : element.getAttributeNodes()) {
            processLeaf(att);
        }
    }

    @Override
    public void endElement() throws XPathException {
        closeNode(Receiver::endElement, Loc.NONE);
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        forward(out -> out.characters(chars, location, properties), levels.size());
        pendingText.append(chars);
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        flushText();
        forward(out -> out.processingInstruction(name, data, location, properties), levels.size());
        if (!levels.isEmpty()) {
            processLeaf(makeLeaf(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(name), data));
        }
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        flushText();
        forward(out -> out.comment(content, location, properties), levels.size());
        if (!levels.isEmpty()) {
            processLeaf(makeLeaf(Type.COMMENT, null, content));
        }
    }

    /**
     * A node supplied whole is streamed as the events that make it up; any other item as text
     */
    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(this, CopyOptions.ALL_NAMESPACES, location);
        } else {
            characters(item.getUnicodeStringValue(), location, properties);
        }
    }

    /**
     * End of the input: the watches registered before it started are closed, the most recent
     * first. Anchored watches are closed by this manager at the end of their anchor, or by their
     * owners.
     */
    @Override
    public void close() throws XPathException {
        flushText();
        levels.clear();
        elementStackTop = 0;
        for (int i = watchList.size() - 1; i >= 0; i--) {
            if (watchList.get(i).getAnchorNode() == null) {
                watchList.get(i).close();
            }
        }
        watchList.clear();
        anchoredWatches.clear();
    }
}

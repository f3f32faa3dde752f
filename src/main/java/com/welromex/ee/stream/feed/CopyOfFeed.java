package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.validate.CatchingReceiver;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorManager;
import net.sf.saxon.expr.accum.IAccumulatorData;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.z.IntHashMap;

/**
 * This feed gets selected nodes received by a Trigger watch and either appends them directly to the
 * output (possibly with validation) or copies them to a TinyTree (in which case it can also copy
 * accumulator values to that tree)
 */
public class CopyOfFeed extends AbsorptionFeed {

    private final WatchManager watchManager;
    private boolean copyNamespaces = true;
    private boolean copyAccumulators = true;
    private Schema schema;
    private int validation = Validation.PRESERVE;
    private SchemaType type = null;
    private XPathException validationError;
    /**
     * Replaced by an outputter over a Sink once dynamicError is called, so any output produced
     * after a failure is discarded.
     */
    private ComplexContentOutputter proxy;

    /**
     * Create a watch that ensures all parsed nodes within the trigger are copied to a tinytree
     *
     * @param result the ItemFeed that receives the selected items
     * @param selection the pattern that determines the selected nodes
     * @param wm         the WatchManager
     * @param context    XPathContext for evaluating expressions
     * @return the Trigger that will implement the watch.
     */
    public static Trigger getWatch(ItemFeed result, Pattern selection, WatchManager wm, XPathContext context) {
        // The feed is the Trigger's action, so nodes matching the selection pattern are handed to
        // this feed.
        CopyOfFeed action = new CopyOfFeed(wm, result, context);
        Trigger watch = new Trigger(selection, action, context);
        // The trigger shares the watch manager's pipeline configuration.
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    /**
     * Create CopyOfFeed
     *
     * @param watchManager  WatchManager
     * @param result the ItemFeed that receives the selected items
     * @param context XPathContext for evaluating expressions
     */
    public CopyOfFeed(WatchManager watchManager, ItemFeed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;

        // Items written to this outputter reach the result feed through a StreamingSequenceWriter,
        // with a ComplexContentOutputter in front of it.
        Receiver writer =  new StreamingSequenceWriter(getPipelineConfiguration(), result);
        proxy = new ComplexContentOutputter(writer);
       
    }

    /**
     * A failure recorded earlier is reported again here. The first validation error captured by
     * the gatherer's error reporter takes precedence over the generic message.
     */
    public void close() throws XPathException {
        if (hasFailed()) {
            if (validationError != null) {
                dynamicError(validationError);
            } else {
                dynamicError(new XPathException("Streamed copy-of has failed. A validation error, perhaps?)"));
            }
        }
        super.close();
    }

    public void setCopyNamespaces(boolean copy) {
        copyNamespaces = copy;
    }

    public void setCopyAccumulators(boolean copy) {
        copyAccumulators = copy;
    }

    /**
     * Say that the output document will be validated, and describe the attributes
     *
     * @param schema the Schema object to be validated against
     * @param validation validation mode
     * @param type type to be validated against, or null
     */
    public void setValidationOptions(Schema schema, int validation, SchemaType type) {
        this.schema = schema;
        this.validation = validation;
        this.type = type;
    }

    /**
     * Streamed parent nodes are not yet grounded. A PendingCopyAction gathers their events and
     * delivers the copy later.
     */
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingCopyAction(this, sequenceNr, node);
    }

    /**
     * Process an item that matches the pattern. Copies the item.
     * @param item  The node that matches the pattern
     */

    protected Sequence processGroundedItem(Item item) throws XPathException {
        Location loc = Loc.NONE;
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            int kind = node.getNodeKind();
            // An attribute is copied as an Orphan with no parent. Its type annotation is kept
            // unless validation or a requested type replaces it.
            if (kind == Type.ATTRIBUTE) {
                Configuration config = getContext().getConfiguration();
                Orphan orphan = new Orphan(config);
                orphan.setNodeKind((short) node.getNodeKind());
                orphan.setNodeName(NameOfNode.makeName(node));
                orphan.setStringValue(item.getUnicodeStringValue());
                orphan.setTypeAnnotation(node.getSchemaType());
                // PRESERVE with no requested type keeps the original annotation.
                if (validation == Validation.PRESERVE && type == null) {
                    // no validation needed
                } else {
                    // Error XTTE1535: only a simple type may be requested for an attribute. The
                    // SimpleType cast in the next statement depends on this check.
                    if (type != null && !type.isSimpleType()) {
                        throw new XPathException("When copying an attribute with schema validation," +
                                                         " the requested type must not be a complex type",
                                                 "XTTE1535",
                                                 getExpression().getLocation());
                    }
                    SchemaType annotation = CopyOf.validateAttribute(schema, node, (SimpleType) type, validation, getContext());
                    orphan.setTypeAnnotation(annotation);
                }
                return orphan;
            } else if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
                // Passing 0 rather than CopyOptions.ALL_NAMESPACES leaves out the in-scope
                // namespaces that ALL_NAMESPACES would copy.
                if (!copyNamespaces) {
                    SequenceCollector writer = new SequenceCollector(getPipelineConfiguration());
                    node.copy(writer, 0, loc);
                    // The collector holds the one copied node, and getFirstItem returns that root.
                    return writer.getFirstItem();
                }
                if (validation == Validation.PRESERVE && type == null) {
                    // fall through. No validation needed.
                } else {
                    // The validator writes into a collector, and the validated copy is read back
                    // as its first item.
                    ParseOptions validationOptions = new ParseOptions()
                        .withSchemaValidationMode(validation)
                        .withTopLevelType(type);
                    SequenceCollector writer = new SequenceCollector(getPipelineConfiguration());
                    Receiver copier;
                    // A document node is validated with a document validator using its base URI.
                    // An element gets an element validator whose top-level element name is the
                    // node's own name.
                    if (kind == Type.DOCUMENT) {
                        copier = schema.getDocumentValidator(
                                writer,
                                node.getBaseURI(),
                                validationOptions,
                                loc);
                    } else {
                        validationOptions = validationOptions.withTopLevelElement(NameOfNode.makeName(node).getStructuredQName());
                        copier = schema.getElementValidator(
                                writer,
                                validationOptions,
                                loc);
                    }
                    // All namespaces are copied here, because copyNamespaces is true on this path.
                    node.copy(copier, CopyOptions.ALL_NAMESPACES, loc);
                    return writer.getFirstItem();
                }
            }
        }
        // Non-node items, other node kinds, and elements or documents needing no validation are
        // returned unchanged, without being copied.
        return item;
    }

    /**
     * Mark this feed as failed; and ensure that the base (grounded) feed is switched off.
     * @param error The reported exception
     */

    public void dynamicError(XPathException error) throws XPathException {
        // After the failure is recorded, proxy is rebuilt over a Sink that uses the same pipeline
        // configuration.
        super.dynamicError(error);
        // Redirect all further output to a black hole
        proxy = new ComplexContentOutputter(new Sink(getPipelineConfiguration()));
    }

    /**
     * This and the following Receiver events are forwarded unchanged to the next outputter.
     */
    public void startDocument(int properties) throws XPathException {
        getNextOutputter().startDocument(properties);
    }

    public void endDocument() throws XPathException {
        getNextOutputter().endDocument();
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        getNextOutputter().setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        getNextOutputter().startElement(elemName, typeCode, location, properties);
    }

    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        getNextOutputter().namespace(prefix, namespaceUri, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        getNextOutputter().attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        getNextOutputter().startContent();
    }

    public void endElement() throws XPathException {
        getNextOutputter().endElement();
    }

    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        getNextOutputter().characters(chars, location, properties);
    }

    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        getNextOutputter().processingInstruction(name, data, location, properties);
    }

    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        getNextOutputter().comment(content, location, properties);
    }

    public void startElement(NodeName elemName, SchemaType type,
                AttributeMap attributes, NamespaceMap namespaces,
                Location location, int properties)
                throws XPathException {
        getNextOutputter().startElement(elemName, type, attributes, namespaces, location, properties);
    }
    /**
     * Deferred operation to copy a node to the destination.
     */
    private static class PendingCopyAction extends PendingItem {
        private TinyBuilder builder;
        private Receiver destination;
        private final FleetingParentNode rootOfCopy;
        public final CopyOfFeed feed;

        /**
         * Created for each streamed parent node. The destination is chosen here, and getGatherer
         * exposes it, possibly wrapped.
         */
        public PendingCopyAction(CopyOfFeed feed, int sequence, FleetingParentNode node) {
            super(sequence);
            this.feed = feed;

            rootOfCopy = node;
            final PipelineConfiguration pipe = feed.getPipelineConfiguration();
            // When nothing is waiting to be output and the result feed consumes events, the events
            // go straight to the next outputter. open and close are suppressed so the copy never
            // opens or closes that shared outputter. builder then stays null, and deliver returns
            // an empty sequence.
            if (feed.valuesReadyToBeOutput.isEmpty() &&
              (feed.getResultFeed() instanceof DecomposingFeed || feed.getResultFeed() instanceof ComplexNodeEventFeed)) {
                Outputter r = feed.getNextOutputter();
                destination = new ProxyOutputter(r) {
                    public void open() { }
                    public void close() { }
                };
            } else {
                // Otherwise the copy is built as a TinyTree recorded under temporary-tree
                // statistics, and deliver() returns it later.
                builder = new TinyBuilder(pipe);
                builder.setStatistics(pipe.getConfiguration().getTreeStatistics().TEMPORARY_TREE_STATISTICS);
                destination = builder;
                if (feed.copyAccumulators) {
                    // The builder is passed twice: once as the next receiver, and once as the
                    // source of each completed element, whose values are then recorded.
                    destination = new AccumulatorCopier(feed.watchManager, builder, builder);
                }
            }

        }

        /**
         * Wrapping order, innermost first: destination, namespace filter, validator,
         * CatchingReceiver. Returns null if an element validator cannot be created; that error has
         * already been passed to dynamicError.
         */
        public Receiver getGatherer() throws XPathException {
            Receiver copier = destination;
            if (!feed.copyNamespaces) {
                // Replaces the in-scope namespace map with one holding only the bindings used by
                // the element name and the attribute names. A name in no namespace adds no
                // binding.
                copier = new ProxyReceiver(copier) {
                    @Override
                    public void startElement(NodeName elemName, SchemaType type,
                                             AttributeMap attributes, NamespaceMap namespaces,
                                             Location location, int properties)
                            throws XPathException {
                        // keep only the namespaces used by the element and attribute names
                        NamespaceMap map = NamespaceMap.emptyMap();
                        if (!elemName.getNamespaceUri().isEmpty()) {
                            map = map.put(elemName.getPrefix(), elemName.getNamespaceUri());
                        }
                        for (AttributeInfo att : attributes) {
                            NodeName name = att.getNodeName();
                            if (!name.getNamespaceUri().isEmpty()) {
                                map = map.put(name.getPrefix(), name.getNamespaceUri());
                            }
                        }
                        super.startElement(elemName, type, attributes, map, location, properties);
                    }
                };
            }
            if (feed.validation == Validation.PRESERVE && feed.type == null) {
                // no more processing required
            } else {
                ParseOptions validationOptions = new ParseOptions()
                    .withSchemaValidationMode(feed.validation)
                    .withTopLevelType(feed.type);
                Schema schema = feed.schema;
                // The expression may be null, in which case Loc.NONE is used.
                Location loc = feed.getExpression() == null ? Loc.NONE : feed.getExpression().getLocation();
                if (rootOfCopy.getNodeKind() == Type.DOCUMENT){
                    copier =  new ComplexContentOutputter(schema.getDocumentValidator(
                            copier,
                            rootOfCopy.getBaseURI(),
                            validationOptions,
                            loc));
                } else {
                    validationOptions = validationOptions.withTopLevelElement(NameOfNode.makeName(rootOfCopy).getStructuredQName());
                    // A failure to create an element validator is recorded on the feed rather than
                    // thrown. The document branch above has no such catch.
                    try {
                        copier = new ComplexContentOutputter(schema.getElementValidator(
                            copier,
                            validationOptions,
                            loc));
                    } catch (XPathException e) {
                        feed.dynamicError(e);
                        return null;
                    }
                }

                // The pipeline configuration is copied so that the replacement error reporter
                // affects only this copy's validation.
                PipelineConfiguration newPipe = new PipelineConfiguration(feed.getPipelineConfiguration());
                newPipe.setErrorReporter(new ErrorReporter() { // Override the error reporter
                private int errorCount = 0;
                // Warnings are ignored. Only the first error is kept as validationError and passed
                // to dynamicError; later errors are dropped. An exception from dynamicError is
                // swallowed because deliver and close rethrow validationError.
                public void report(XmlProcessingError error) {
                    if (error.isWarning()) {
                        return;
                    }
                    if (errorCount++ == 0) {
                        feed.validationError = XPathException.fromXmlProcessingError(error);
                        try {
                            feed.dynamicError(feed.validationError);
                        } catch (XPathException e) {
                            // we're about to throw the exception anyway
                        }
                    }
                }
            });

                // The validator chain gets the new configuration, and CatchingReceiver reports
                // errors through the same reporter.
                copier.setPipelineConfiguration(newPipe);
                copier = new CatchingReceiver(copier, newPipe.getErrorReporter());
            }
            return copier;
        }

        /**
         * Publish the result on the output stream
         *
         * @return the root of the copied tree, or an empty sequence if the copy has already been delivered
         */
        @Override
        public Sequence deliver() throws XPathException {
            // Once the feed has failed, every delivery throws. The captured validation error takes
            // precedence over the generic message.
            if (feed.hasFailed()) {
                if (feed.validationError != null) {
                    throw feed.validationError;
                } else {
                    throw new XPathException("Streamed copy-of has failed. Perhaps a validation error?");
                }
            }
            if (builder != null) {
                // Closing the builder completes the tree. Clearing builder makes any later call
                // return an empty sequence.
                builder.close();
                NodeInfo root = builder.getCurrentRoot();
                builder = null;
                return root;
            } else {
                // we'll already have delivered it
                return EmptySequence.INSTANCE;
            }
        }

        @Override
        public void rollback() {

        }
    }

    /**
     * This receiver passes on the events that build the copied tree, recording accumulator values
     * for each copied element. On close it adds an IAccumulatorData object to the controller's
     * AccumulatorManager.
     */

        public static class AccumulatorCopier extends ProxyReceiver {

            private final WatchManager watchManager;
            private final TinyBuilder builder;
            /**
             * Holds one entry per accumulator watched when the copier is created. It is empty if
             * there is no MultiAccumulatorWatch.
             */
            private final Map<Accumulator, CopiedAccumulatorData> dataMap = new HashMap<>();

            /**
             * Create an AccumulatorCopier
             *
             * @param watchManager the WatchManager in use
             * @param next the receiver to which this receiver is feeding data
             * @param builder the TinyBuilder that will create the selected nodes
             */
            public AccumulatorCopier(WatchManager watchManager, Receiver next, TinyBuilder builder) {
                super(next);
                this.builder = builder;
                this.watchManager = watchManager;
                MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
                if (multiAccumulatorWatch != null) {
                    Map<Accumulator, AccumulatorWatch> accumulators = multiAccumulatorWatch.getAccumulatorMap();
                    for (AccumulatorWatch watch : accumulators.values()) {
                        dataMap.put(watch.getAccumulator(), new CopiedAccumulatorData(watch.getAccumulator()));
                    }
                }
            }

            /**
             * Taken from the watch manager at each start tag and decremented at each end tag. It
             * selects which pre-descent value is recorded.
             */
            int depth = 0;

            @Override
            public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
                super.startElement(elemName, type, attributes, namespaces, location, properties);
                // The depth is read after the start event has been passed on.
                depth = watchManager.getDepth();
            }

            /**
             * End of element
             */

            @Override
            public void endElement() throws XPathException {
                super.endElement();
                depth--;
                // The builder has just completed this element, so the last completed element is
                // the copy matching this end tag.
                TinyNodeImpl newNode = builder.getLastCompletedElement();
                MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
                if (multiAccumulatorWatch != null) {
                    Map<Accumulator, AccumulatorWatch> accumulators = multiAccumulatorWatch.getAccumulatorMap();
                    for (AccumulatorWatch watch : accumulators.values()) {
                        Accumulator acc = watch.getAccumulator();
                        CopiedAccumulatorData data = dataMap.get(acc);
                        data.addValues(newNode, watch.getPreDescentValueAtDepth(depth), watch.getPostDescentValue(null));
                    }
                }
            }

            /**
             * Terminate output, and add copied accumulator data to the controller's AccumulatorManager
             */
            @Override
            public void close() throws XPathException {
                // Only an XsltController has an AccumulatorManager. Under any other controller the
                // copied values are not registered.
                Controller controller = watchManager.getPipelineConfiguration().getController();
                if (controller instanceof XsltController) {
                    AccumulatorManager manager = ((XsltController) controller).getAccumulatorManager();
                    TreeInfo tree = builder.getTree();
                    MultiAccumulatorWatch multiAccumulatorWatch = watchManager.getMultiAccumulatorWatch();
                    if (multiAccumulatorWatch != null) {
                        Map<Accumulator, AccumulatorWatch> accumulatorWatchMap = multiAccumulatorWatch.getAccumulatorMap();
                        for (Accumulator acc : accumulatorWatchMap.keySet()) {
                            manager.addAccumulatorData(tree, acc, dataMap.get(acc));
                        }
                    }
                    for (CopiedAccumulatorData data : dataMap.values()) {
                        manager.addAccumulatorData(tree, data.getAccumulator(), data);
                    }
                }
            }

        }

    /**
     * An object that stores the data needed to implement accumulator get() and getPreDescent() calls
     * on the nodes in a tree created by copying streamed nodes. The implementation uses an IntHashMap
     * for each value, mapping node numbers to values.
     */

    private static class CopiedAccumulatorData implements IAccumulatorData {

        private final Accumulator accumulator;
        /**
         * Keyed by TinyTree node number, so values can be found only for nodes of the tree this
         * data was built for.
         */
        private final IntHashMap<Sequence> preDescentValues = new IntHashMap<>();
        private final IntHashMap<Sequence> postDescentValues = new IntHashMap<>();

        /**
         * Create a CopiedAccumulatorData object
         *
         * @param acc the Accumulator whose values are being captured
         */
        public CopiedAccumulatorData(Accumulator acc) {
            this.accumulator = acc;
        }

        /**
         * Add accumulator values for a node
         *
         * @param node the (copied) node
         * @param preDescent the preDescent value of the node
         * @param postDescent the postDescent value of the node
         */
        public void addValues(TinyNodeImpl node, Sequence preDescent, Sequence postDescent) {
            preDescentValues.put(node.getNodeNumber(), preDescent);
            postDescentValues.put(node.getNodeNumber(), postDescent);
        }

        /**
         * Get the Accumulator whose values are being captured in this IAccumulatorData item
         */
        public Accumulator getAccumulator() {
            return accumulator;
        }

        /**
         * Get the value of the accumulator on entry to or exit from the node.
         *
         * @param node       the node in question (which must be in this tree)
         * @param postDescent <code>true</code> if the post-descent value is required
         * @return the value of the accumulator at the pre-descent or post-descent state
         */
        @Override
        public Sequence getValue(NodeInfo node, boolean postDescent) {
            // The cast accepts only TinyTree nodes. Any other NodeInfo implementation raises
            // ClassCastException.
            int nodeNr = ((TinyNodeImpl) node).getNodeNumber();
            return postDescent ? postDescentValues.get(nodeNr) : preDescentValues.get(nodeNr);
        }

    }

}

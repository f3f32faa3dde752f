/*
 * Copies a streamed element or document node shallowly, for xsl:copy. CopyFeed receives the start
 * and end of the context node through processLeft and processRight. processLeft writes a start
 * event to the shared output field next and records the node kind. It may first replace next with
 * an outputter over a schema validator. processRight reads that node kind to write the matching
 * end event, so it relies on processLeft having run first for the same node.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

/**
 * This class provides the Adjunct for the xsl:copy instruction
 */
public class CopyAdjunct extends StreamingAdjunct implements FeedMaker  {

    /**
     * This method allows an adjunct to make a feed on the fly
     *
     * @param uplevel the feed to which the feed should be connected to deliver results
     * @return a feed that performs the copy
     * @throws XPathException if a dynamic error is detected
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed uplevel, XPathContext context) throws XPathException {
        // Each call builds a fresh CopyFeed, so the recorded node kind and any validator placed
        // around next belong to that feed alone.
        return new CopyFeed((Copy) getExpression(), uplevel, context);
    }

    /**
     * This class performs the streaming transformation for the xsl:copy instruction
     */

    private static class CopyFeed extends ComplexNodeEventFeed {

        /**
         * Set by processLeft and read by processRight to pick endDocument or endElement; unless
         * processLeft stored the element or document kind here, processRight writes no end event.
         */
        int nodeKind;

        public CopyFeed(Copy expression, ItemFeed uplevel, XPathContext context) {
            super(expression, uplevel, context);
        }

        /**
         * Process the Start Element and Start Document events
         */
        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            Item item = context.getContextItem();
            Copy expression = (Copy) getExpression();
            // A context item that is not a FleetingParentNode produces no start event here.
            if (item instanceof FleetingParentNode) {
                FleetingParentNode node = (FleetingParentNode) item;
                nodeKind = node.getNodeKind();
                // Any node kind other than element or document throws
                // UnsupportedOperationException.
                switch (nodeKind) {

                    case Type.ELEMENT:
                        NodeName elemName = NameOfNode.makeName(node);
                        // The type annotation is AnyType when the validation action equals 3, and
                        // Untyped for any other value.
                        SchemaType typeCode = expression.getValidationAction() == 3 ? AnyType.INSTANCE : Untyped.INSTANCE;
                        // The startElement properties are 0 when namespaces are bequeathed to
                        // children, otherwise 128.
                        int properties = expression.isBequeathNamespacesToChildren() ? 0 : 128;
                        // When types are not preserved, an element validator for this element name
                        // is placed in front of next, so the start event below and every later
                        // event of this feed pass through it. If the validator cannot be built,
                        // the ValidationException goes to dynamicError and the events still reach
                        // the unwrapped next.
                        if (!expression.isPreservingTypes()) {
                            Schema schema = expression.getRetainedStaticContext().getImportedSchema();
                            ParseOptions options = expression.getValidationOptions()
                                .withTopLevelElement(elemName.getStructuredQName());
                            try {
                                Receiver val = schema.getElementValidator(next, options, expression.getLocation());
                                next = new ComplexContentOutputter(val);
                            } catch (ValidationException e) {
                                dynamicError(e);
                            }
                        }
                        // The source node's base URI is used only when the destination has no
                        // system id yet.
                        if (next.getSystemId() == null) {
                            next.setSystemId(node.getBaseURI());
                        }
                        next.startElement(elemName, typeCode, expression.getLocation(), properties);
                        // With copy-namespaces, all namespaces of the source node are written.
                        // Without it, only the element name's own binding is written, and it is
                        // skipped when it undeclares the default namespace.
                        if (expression.isCopyNamespaces()) {
                            NamespaceMap ns = node.getAllNamespaces();
                            next.namespaces(ns, 64);
                        } else {
                            NamespaceBinding ns = elemName.getNamespaceBinding();
                            if (!ns.isDefaultUndeclaration()) {
                                next.namespace(ns.getPrefix(), ns.getNamespaceUri(), ReceiverOption.NONE);
                            }
                        }
                        break;

                    case Type.DOCUMENT:
                        // The document path wraps next the same way, with a rule that strips
                        // whitespace from no element; here a ValidationException is not caught and
                        // propagates to the caller.
                        if (!expression.isPreservingTypes()) {
                            Schema schema = expression.getRetainedStaticContext().getImportedSchema();
                            ParseOptions options = expression.getValidationOptions()
                                .withSpaceStrippingRule(NoElementsSpaceStrippingRule.INSTANCE);
                            Receiver val = schema.getDocumentValidator(next, node.getBaseURI(), options, expression.getLocation());
                            next = new ComplexContentOutputter(val);
                        }
                        next.startDocument(ReceiverOption.NONE);
                        break;

                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }

        /**
         * Process the End Element and End Document events
         */
        @Override
        protected void processRight(XPathContext context) throws XPathException {
            // A failure while ending the node is passed to dynamicError instead of being thrown
            // from this method.
            try {

                if (nodeKind == Type.DOCUMENT) {
                    next.endDocument();
                } else if (nodeKind == Type.ELEMENT) {
                    next.endElement();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        /**
         * Add the Start Element event.
         *
         * @param node the matching node
         * @return null
         */

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
            // No receiver is returned for a selected parent node; the copy's start event is
            // written in processLeft instead.
            return null;
        }
    }
}

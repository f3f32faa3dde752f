package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.gnode.AnyGNodeType;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * Feed that checks the items and top-level nodes passing through the stream against the required
 * gnode type, reporting a dynamic or type error if an item does not match.
 */
public class GNodeCoercerFeed extends ItemFeed {

    private final ItemType requiredType;
    private final RoleDiagnostic role;
    private final Configuration config;
    /**
     * Nesting depth of open document and element events, where zero means the next start event is
     * a top-level node; the end methods decrement it so that a later top-level sibling is checked
     * too.
     */
    private int level = 0;
    private final boolean allowAnyElement;

    public GNodeCoercerFeed(Expression checker, ItemFeed result, XPathContext context) {
        super(checker, result, context);
        requiredType = AnyGNodeType.getInstance();
        role = new RoleDiagnostic(RoleDiagnostic.MISC, "gnode stream item", 0);
        config = context.getConfiguration();

        // If the required type equals or subsumes the element kind, every element matches, so the
        // element-start checks can be skipped.
        Affinity aff = config.getTypeHierarchy().relationship(requiredType, NodeKindType.ELEMENT);
        allowAnyElement = aff == Affinity.SAME_TYPE || aff == Affinity.SUBSUMES;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!hasFailed()) {
            checkItemType(node);
            return getResultFeed().startSelectedParentNode(node, locationId);
        } else {
            return null;
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!hasFailed()) {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }


    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            checkItemType(item);
            getNextOutputter().append(item);
        }
    }

    private void checkItemType(Item item) throws XPathException {
        TypeHierarchy th = config.getTypeHierarchy();
        // Failure is rechecked here because `startDocument` and `startElement` call this without
        // testing `hasFailed()` first.
        if (!hasFailed() && !requiredType.matches(item)) {
            String message = role.composeErrorMessage(requiredType, item, th);
            String errorCode = role.getErrorCode();
            // An XPDY0050 code is reported as a dynamic error with the type-error flag cleared;
            // any other code goes through `typeError`, which sets the flag.
            if ("XPDY0050".equals(errorCode)) {
                XPathException te = new XPathException(message, errorCode, getExpression().getLocation());
                te.setIsTypeError(false);
                dynamicError(te);
            } else {
                typeError(message, errorCode);
            }
        }
    }

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            getResultFeed().close();
        }
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, errorCode, getExpression().getLocation());
        e.setIsTypeError(true);
        dynamicError(e);
    }


    @Override
    public void startDocument(int properties) throws XPathException {
        // Post-increment compares the depth before this event, so only a document starting at
        // depth zero is checked, while nested documents and elements just raise the depth; the
        // check uses a fresh document node rather than the streamed one.
        if (level++ == 0) {
            checkItemType(new FleetingDocumentNode(-1L));
        }
        super.startDocument(properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             Location location, int properties) throws XPathException {
        // The increment sits left of `&&`, so it runs even when `allowAnyElement` short-circuits
        // the check, which keeps `level` balanced with `endElement`. An `Orphan` carrying only
        // kind, name and annotation is enough for `matches` to test the top-level element before
        // its content arrives.
        if (level++ == 0 && !allowAnyElement) {
            Orphan node = new Orphan(config);
            node.setNodeKind(Type.ELEMENT);
            node.setNodeName(elemName);
            node.setTypeAnnotation(type);
            checkItemType(node);
        }
        super.startElement(elemName, type, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        if (level++ == 0 && !allowAnyElement) {
            Orphan node = new Orphan(config);
            node.setNodeKind(Type.ELEMENT);
            node.setNodeName(elemName);
            node.setTypeAnnotation(type);
            checkItemType(node);
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // Runs for every element end, whether or not its start was checked, mirroring the
        // unconditional increment.
        level--;
        super.endElement();
    }


    @Override
    public void endDocument() throws XPathException {
        level--;
        super.endDocument();
    }
}

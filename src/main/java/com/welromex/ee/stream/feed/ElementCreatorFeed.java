package com.welromex.ee.stream.feed;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * A feed to receive the events that define a constructed element node
 * (these events are delivered by instructions that create elements)
 * and to pass them to the next receiver. Validation is applied if required.
 */
public class ElementCreatorFeed extends ComplexNodeEventFeed {

    /**
     * Create an ElementCreatorFeed; this is used as input to an ExpressionFeed for one
     * of the expressions mentioned above
     *
     * @param exp                 the expression that is causing the items in this feed to be written
     * @param parentExpressionFeed the next feed in the sequence
     * @param context             the dynamic evaluation context
     */
    public ElementCreatorFeed(Expression exp, ItemFeed parentExpressionFeed, XPathContext context) {
        super(exp, parentExpressionFeed, context);
    }

    /**
     * Process the event that initiates the construction of the element.
     *
     * @param context XPathContext
     * @throws XPathException if a problem occurs.
     */

    protected void processLeft(XPathContext context) throws XPathException {

        // The cast assumes the expression is an ElementCreator.
        ElementCreator instr = (ElementCreator) getExpression();
        ElementCreator.ElementCreationDetails details = instr.makeElementCreationDetails();
        try {
            final Schema schema = instr.getRetainedStaticContext().getImportedSchema();
            NodeName elemName = details.getNodeName(context);
            // The start tag carries AnyType under PRESERVE and Untyped otherwise. A validator
            // inserted below may then assign the actual type.
            SchemaType typeCode = instr.getValidationAction() == Validation.PRESERVE ? AnyType.INSTANCE : Untyped.INSTANCE;
            // next is replaced by a validator for this element, named from the computed element
            // name. Every later event for the element, including its end tag, therefore passes
            // through validation.
            if (!instr.isPreservingTypes()) {
                ParseOptions options = instr.getValidationOptions().withTopLevelElement(elemName.getStructuredQName());
                Receiver validator = schema.getElementValidator(next, options, instr.getLocation());
                next = new ComplexContentOutputter(validator);
            }
            // An existing system ID is kept, and only a missing one is set from the instruction.
            if (next.getSystemId() == null) {
                next.setSystemId(details.getSystemId(context));
            }
            boolean condition = !instr.isBequeathNamespacesToChildren();
            // namespaces of this element are not inherited by its children
            int properties = condition ? 128 : 0;
            next.startElement(elemName, typeCode,
                    instr.getLocation(), properties);
            // The instruction's namespace nodes are written after the start tag, before any
            // content.
            instr.outputNamespaceNodes(next, elemName, null);
        } catch (XPathException e) {
            // Location and context are added only when the exception lacks them.
            throw e.maybeWithLocation(instr.getLocation())
                    .maybeWithContext(context);
        }
    }

    /**
     * Process the event that completes the construction of the element.
     *
     * @param context XPathContext
     * @throws XPathException if a problem occurs.
     */

    protected void processRight(XPathContext context) throws XPathException {
        try {
            // A failure at the end tag, for example from validation, is recorded through
            // dynamicError rather than propagated.
            endElement();
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    public String toString() {
        return getExpression().toShortString();
    }
}

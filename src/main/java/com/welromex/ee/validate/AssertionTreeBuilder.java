/*
 * Passes every event downstream first and copies it into a TinyBuilder only while a tree is being
 * built. The tree starts at the outermost element whose type has assertions, and depth counts the
 * elements open inside it. When depth returns to zero the tree is closed and its assertions are
 * tested recursively. The builder is then dropped, so the next such element starts a new tree.
 * Elements with assertions nested inside an open tree share that tree and are reached by the
 * recursion.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;

/**
 * The AssertionTreeBuilder receives the validated events and passes them on. When an element
 * whose type has assertions (XSD 1.1 xs:assert) starts, it also builds a tree of that element, and
 * when the element ends it tests the assertions of the element and of every element within it
 * against that tree. Comments are kept in the tree only if assertions are allowed to see them.
 */

public class AssertionTreeBuilder extends ValidatingFilter {

    /**
     * Decides whether comments go into the tree; all other events are copied whenever a tree is
     * open.
     */
    private final boolean retainComments;
    /**
     * Non-null only between the start and end of an outermost element that has assertions.
     */
    private TinyBuilder builder;
    /**
     * Number of elements open in the current tree, counting the element that started it.
     */
    private int depth;

    /**
     * Create an AssertionTreeBuilder
     *
     * @param next           the next receiver in the pipeline
     * @param retainComments true if comments are to be visible to assertions
     */

    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        super(next);
        this.retainComments = retainComments;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Sent downstream first, so later receivers see the event whether or not it is also built
        // into the tree.
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        // A new tree begins only when none is open, so a nested element with assertions adds to
        // the outer tree.
        if (builder == null && hasAssertions(type)) {
            builder = new TinyBuilder(getPipelineConfiguration());
            builder.open();
            depth = 0;
        }
        if (builder != null) {
            // The type is recorded in the tree, where testAssertions reads it back through
            // getSchemaType.
            builder.startElement(elemName, type, attributes, namespaces, location, properties);
            depth++;
        }
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        super.characters(chars, locationId, properties);
        if (builder != null) {
            builder.characters(chars, locationId, properties);
        }
    }

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties) throws XPathException {
        super.comment(chars, locationId, properties);
        if (builder != null && retainComments) {
            builder.comment(chars, locationId, properties);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location locationId, int properties)
            throws XPathException {
        super.processingInstruction(name, data, locationId, properties);
        if (builder != null) {
            builder.processingInstruction(name, data, locationId, properties);
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Sent downstream before the tree is finished and its assertions are tested.
        super.endElement();
        if (builder != null) {
            builder.endElement();
            // Example: start A (1), start B (2), end B (1), end A (0); the tree is closed and
            // tested only at A's end.
            if (--depth == 0) {
                builder.close();
                NodeInfo element = builder.getCurrentRoot();
                // Cleared before testing, so the next element with assertions starts a fresh tree.
                builder = null;
                testAssertions(element);
            }
        }
    }

    private static boolean hasAssertions(SchemaType type) {
        // True only for user-defined complex types with at least one assertion.
        return type instanceof UserComplexType && !((UserComplexType) type).getAssertions().isEmpty();
    }

    /**
     * Test the assertions of an element and of the elements within it
     */

    private void testAssertions(NodeInfo node) throws XPathException {
        SchemaType type = node.getSchemaType();
        if (hasAssertions(type)) {
            UserComplexType complexType = (UserComplexType) type;
            // Only a type with simple content gets its atomized value; for other types null is
            // passed.
            AtomicSequence value = complexType.isSimpleContent() ? node.atomize() : null;
            for (Assertion assertion : complexType.getAssertions()) {
                // One validation error is reported for each failing node that the assertion
                // returns.
                for (NodeInfo failing : assertion.testComplex(node, value, getValidationContext())) {
                    // The assertion's own message is used when it has one; otherwise a message is
                    // built from the element name and the condition.
                    String message = assertion.getMessage() != null ? assertion.getMessage() :
                            "Element " + Err.wrap(node.getDisplayName(), Err.ELEMENT) +
                                    " does not satisfy assertion " + assertion.getConditionText();
                    ValidationFailure failure = new ValidationFailure(message);
                    failure.setConstraintReference(1, "cvc-assertion", "1");
                    failure.setSchemaType(type);
                    // The failing node gives both the location and the invalid node, so no
                    // separate location is passed below.
                    failure.setSourceLocator(failing);
                    failure.setInvalidNode(failing);
                    reportValidationError(failure, true, null);
                }
            }
        }
        // Element children are visited in order, so elements with assertions inside ones without
        // are still tested.
        SequenceIterator children = node.iterateChildAxis(AnyGNode.TEST);
        Item child;
        while ((child = children.next()) != null) {
            if (((NodeInfo) child).getNodeKind() == Type.ELEMENT) {
                testAssertions((NodeInfo) child);
            }
        }
    }
}

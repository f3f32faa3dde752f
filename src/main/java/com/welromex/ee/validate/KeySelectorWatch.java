package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.Key;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * A KeySelectorWatch checks an xs:key or xs:unique constraint within the element that declares it
 * (the anchor of the watch). Each element selected by the constraint's selector is a target; the
 * fields of the constraint are watched within the target, and their values form the key-sequence
 * of the target. Key-sequences must be distinct; for xs:key every field must be present. The
 * key-sequences are also passed to the keyref watches that refer to this constraint.
 */

public class KeySelectorWatch extends PatternWatch {

    private final ConstraintChecker checker;
    private final IdentityConstraint constraint;
    private final Set<List<String>> keySequences = new HashSet<>();
    private final List<RefSelectorWatch> keyRefs = new ArrayList<>();
    private final Deque<Target> targets = new ArrayDeque<>();

    /**
     * The field values of one selected element: an entry stays null until its field selects a node
     */
    private static class Target {
        final Location location;
        final String[] values;

        Target(Location location, int fields) {
            this.location = location;
            this.values = new String[fields];
        }
    }

    /**
     * Create a watch for an identity constraint
     *
     * @param checker    the constraint checker with which field watches are registered and to which
     *                   errors are reported
     * @param constraint the identity constraint
     */

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        this.checker = checker;
        this.constraint = constraint;
        setSelection(constraint.getSelector().getSelection());
    }

    public IdentityConstraint getIdentityConstraint() {
        return constraint;
    }

    /**
     * Link a keyref watch that refers to this key or unique constraint
     *
     * @param ref the keyref watch, which receives each key-sequence found
     */

    public void addKeyRef(RefSelectorWatch ref) {
        keyRefs.add(ref);
    }

    @Override
    public void open(Terminator terminator) {
        keySequences.clear();
    }

    /**
     * A target element starts: a watch for each field is registered, anchored at the target
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
        Target target = new Target(location, constraint.getFields().size());
        targets.push(target);
        int i = 0;
        for (IdentityField field : constraint.getFields()) {
            checker.addWatch(new FieldWatch(target, i++, field), true);
        }
        return null;
    }

    /**
     * A target element ends: its key-sequence is complete
     */

    @Override
    public void endSelectedParentNode(Location location) throws XPathException {
        Target target = targets.pop();
        if (Arrays.asList(target.values).contains(null)) {
            if (constraint instanceof Key) {
                reportError("The key " + Err.wrap(constraint.getName()) + " has a missing field in the selected element",
                            "4.2.1", target.location);
            }
            return;
        }
        addKeySequence(Arrays.asList(target.values), target.location);
    }

    /**
     * Process a key-sequence found for a target
     *
     * @param keySequence the canonical values of the fields
     * @param location    the location of the target
     * @throws XPathException if the error is not recoverable
     */

    protected void addKeySequence(List<String> keySequence, Location location) throws XPathException {
        if (!keySequences.add(keySequence)) {
            reportError("Duplicate " + (constraint instanceof Key ? "key" : "unique") + " value " +
                                Err.wrap(String.join(", ", keySequence)) + " for constraint " + Err.wrap(constraint.getName()),
                        constraint instanceof Key ? "4.2.2" : "4.1", location);
        }
        for (RefSelectorWatch ref : keyRefs) {
            ref.addReferencedKey(keySequence);
        }
    }

    /**
     * The selector selects elements only, so no other node is a target
     */

    @Override
    public void processItem(Item item) {
    }

    @Override
    public void close() throws XPathException {
        targets.clear();
    }

    protected void reportError(String message, String clause, Location location) throws XPathException {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setConstraintReference(1, "cvc-identity-constraint", clause);
        failure.setLocator(location);
        checker.getValidationContext().reportValidationError(failure, checker.getPipelineConfiguration());
    }

    /**
     * The value of a field node in comparable form: the primitive type and canonical lexical form
     * of each item of its typed value
     */

    private static String comparable(AtomicSequence value) {
        StringBuilder sb = new StringBuilder();
        for (AtomicValue item : value) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getPrimitiveType().getName()).append(':')
                    .append(item.getCanonicalLexicalRepresentation());
        }
        return sb.toString();
    }

    /**
     * Watches one field of one target, recording the value of the node it selects
     */

    private class FieldWatch extends PatternWatch {

        private final Target target;
        private final int index;
        private FleetingParentNode element;
        private StringBuilder text;

        FieldWatch(Target target, int index, IdentityField field) {
            this.target = target;
            this.index = index;
            setSelection(field.getSelection());
        }

        @Override
        public void open(Terminator terminator) {
        }

        @Override
        public void processItem(Item item) throws XPathException {
            setValue(((NodeInfo) item).atomize(), null);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location location) {
            element = node;
            text = new StringBuilder();
            return new Sink(checker.getPipelineConfiguration()) {
                @Override
                public void characters(UnicodeString chars, Location loc, int properties) {
                    text.append(chars);
                }
            };
        }

        @Override
        public void endSelectedParentNode(Location location) throws XPathException {
            SchemaType type = element.getSchemaType();
            SimpleType simple = type.isSimpleType() ? (SimpleType) type
                    : ((ComplexType) type).isSimpleContent() ? ((ComplexType) type).getSimpleContentType() : null;
            if (simple == null) {
                reportError("The field of constraint " + Err.wrap(constraint.getName()) +
                                    " selects an element that does not have simple content", "3", location);
                return;
            }
            setValue(simple.getTypedValue(StringView.of(text.toString()), element.getAllNamespaces(),
                                          checker.getPipelineConfiguration().getConfiguration().getConversionRules()),
                     location);
        }

        private void setValue(AtomicSequence value, Location location) throws XPathException {
            if (target.values[index] != null) {
                reportError("A field of constraint " + Err.wrap(constraint.getName()) +
                                    " selects more than one node", "3", location == null ? target.location : location);
            } else if (value != null) {
                target.values[index] = comparable(value);
            }
        }

        @Override
        public void close() {
        }
    }
}

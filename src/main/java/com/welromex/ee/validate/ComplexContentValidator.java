/*
 * Validates the attributes and child content of an element governed by a user-defined complex
 * type, and passes the events on down the receiver pipeline. Each child start tag is looked up by
 * name fingerprint in the compiled type's finite state machine, starting from the state set by
 * setSchemaType. A declared element edge gets a child validator from makeChildValidator, and a
 * wildcard edge or open-content match gets its annotation from processWildcardTerm. When no
 * transition fits, an error is reported, the element is marked locally invalid, and recover passes
 * the child on under a context-determined or any-type validator. Character content is checked
 * against the mixed flag and buffered when the declaration has a fixed or default value.
 * endElement checks the fixed value, inserts the default, and requires a final state, with
 * supplyReasonForNonMatch building the explanatory messages.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.CompiledComplexType;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;

/**
 * This class handles the validation of the children of an element, and the attributes of the element,
 * for the case where the type of the element is a complex type.
 */

public class ComplexContentValidator extends AttributeValidator {


    private UserComplexType type;       // The type of the current element
    /**
     * Compiled form of the type. It supplies the finite state machine, the initial state, and the
     * context-determined child types used by recover.
     */
    private CompiledComplexType compiledType;
    private boolean mixed;              // Does the type allow mixed content
    /**
     * Set from the declaration's fixed value. While non-null, any child element is rejected, and
     * in mixed content the text is buffered so endElement can compare it.
     */
    private UnicodeString fixedValue = null;    // The fixed value of the element, if any
    /**
     * Lexical default from the declaration. endElement inserts it as text when the element had no
     * child elements and no buffered text.
     */
    private UnicodeString defaultValue = null;
    /**
     * Advanced on each accepted child, and replaced by SuffixState once a suffix open-content
     * element has been accepted. endElement requires it to be final.
     */
    private State state;                // The current state of the finite state machine
    /**
     * Stays at -1 until a child reaches the transition step. It is used only to word error
     * messages, such as "as the first child" or "immediately after element".
     */
    private int previousElement = -1;   // The previous child element
    /**
     * Computed in setPipelineConfiguration. If that has not run, this is false and whitespace in
     * element-only content is passed on.
     */
    private boolean ignoreIgnorable;    // True if ignorable whitespace is stripped from the event stream
                                        // passed on by this validator.
    private UnicodeBuilder buffer;      // If non-null, we need to examine the content before processing, e.g. because
                                        // of a fixed or default.
    protected boolean foundChildren = false; // true if the instance being validated has at least one child element


    /**
     * Create a complex content validator
     *
     *
     * @param declaration   The element declaration whose type annotation this validator is expected to assign
     * @param type          The type from which the constraints that we are checking are to be taken.
     *                      This is either the result of resolving the type name of the element against
     *                      its governing schema, or it is the result of applying an override (xsi:type).
     *
     * @param next          The next receiver in the validation pipeline.
     * @throws MissingComponentException if the complex type (or any of the types it depends on) is not available in the
     * configuration/PreparedSchema.
     */

    public ComplexContentValidator(ElementDecl declaration, CompiledComplexType type, Receiver next)
            throws MissingComponentException {
        // The receiver given here is the target of the forwarded events, including those for
        // children handled by recover.
        super(next);
        // Sets the initial automaton state, the annotation and the attribute group. It runs even
        // when the declaration is null, which happens when only a type is known.
        setSchemaType(type);
        // With no declaration, both fixedValue and defaultValue stay null, so the fixed and
        // default handling in characters and endElement is skipped.
        if (declaration != null) {
            defaultValue = declaration.getDefaultValueLexicalForm();
            AtomicSequence fixed = declaration.getFixedValue();
            if (fixed != null) {
                // The fixed atomic value is kept as a string, so endElement compares the buffered
                // text against it by exact string equality.
                fixedValue = fixed.getUnicodeStringValue();
            }
        }
    }


    /**
     * Set the pipeline configuration
     *
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any space-stripping rule other than the no-stripping one counts as stripping, so
        // whitespace-only text in element-only content is then dropped instead of forwarded.
        ignoreIgnorable = getConfiguration().getParseOptions().getSpaceStrippingRule()
                != NoElementsSpaceStrippingRule.INSTANCE;
    }

    /**
     * Set the SchemaType to be used for the element.
     *
     * @param compiledType the compiled complex type annotation
     * @throws MissingComponentException if the component for the specified type cannot be found in the configuration/PreparedSchema
     */

    public void setSchemaType(CompiledComplexType compiledType) throws MissingComponentException {
        // Each call resets the automaton to the initial state, so calling it after children have
        // been seen restarts matching of the content model.
        this.compiledType = compiledType;
        this.type = compiledType.getType();
        // Decides in characters whether non-whitespace text is accepted or reported as an error.
        this.mixed = type.isMixedContent();
        this.state = compiledType.getInitialState();
        setAnnotation(this.type);
        // Attributes are checked by the inherited AttributeValidator logic against the type's
        // combined attribute group.
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    /**
     * Get the current SchemaType.
     *
     * @return the complex type annotation for this element
     */

    @Override
    public SchemaType getSchemaType() {
        // Returns the user type, not the compiled wrapper held in compiledType.
        return type;
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element
     * @param elemType   the type annotation of the element
     * @param attributes the attributes of the element
     * @param namespaces the namespaces declared on the start tag
     * @param location   the location of the element event in the source
     * @param properties properties of the element, for example whether it is nilled or has a default
     * @throws net.sf.saxon.trans.XPathException if the event causes a validation error that is not recovered from
     */

    @Override
    public void startElement(NodeName elemName, SchemaType elemType,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {

        // Once content has been found invalid, later children skip the automaton and go straight
        // to recover, so no further content-model errors are reported for this element.
        if (locallyInvalid) {
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }

        // A fixed value rules out element children of any name, whatever the automaton would
        // allow.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }

        // Set before matching, so even a rejected child counts as a child and stops endElement
        // from inserting the default value.
        foundChildren = true;
        // The same fingerprint is used for the transition lookup and is stored in previousElement
        // for later messages.
        int fingerprint = elemName.obtainFingerprint(getNamePool());
        // A null result means no edge from the current state accepts this name.
        Edge edge = state.getTransition(fingerprint, type, getValidationContext().getSchema());

        if (edge==null) {
            // Open content is only tried after the content model itself has failed to match.
            FiniteStateMachine machine = compiledType.getFiniteStateMachine();
            Wildcard openContentWildcard = machine.getOpenContentWildcard();
            if (openContentWildcard != null &&
                    openContentWildcard.matches(elemName, true, getValidationContext().getSchema(), type)) {
                // Interleaved open content accepts the element at any point without moving the
                // state, so the content model continues where it was afterwards.
                if (machine.isOpenContentInterleaved()) {
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, location);
                    super.startElement(elemName, annotation, attributes, namespaces, location, properties);
                    return;
                } else if (state.isFinalState()) {
                    state = SuffixState.getInstance();
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, location);
                    super.startElement(elemName, annotation, attributes, namespaces, location, properties);
                    return;
                }
            }

            // No edge and no open-content match, so a detailed explanation is built from the
            // current state.
            String message = supplyReasonForNonMatch(elemName, getValidationContext().getSchema());
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            // Marking the element invalid before recovering means this child and later siblings
            // are still passed on, with annotations from recover.
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }
        SchemaType annotation;
        try {
            // Recorded before the transition is attempted, so it already holds this name if
            // makeTransition throws.
            previousElement = fingerprint;
            // The edge can still refuse the transition by throwing. The exception's failure is
            // then reported with the containing element's name added.
            state = edge.makeTransition(state);
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != null) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationFailure ve = e.getValidationFailure();
            ve.setMessage(message);
            ve.setSchemaType(type);
            reportValidationError(ve, true, location);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, location, properties);
            return;
        }
        // The cast at the wildcard branch relies on each term being either an element declaration
        // or a wildcard.
        Term term = edge.getTerm();
        if (term instanceof ElementDecl decl) {
            // makeChildValidator sets childValidator for the declared child, and its annotation is
            // then read back from it.
            makeChildValidator(decl, elemName.getStructuredQName(), location, 0);
            childValidator.setContainingElement(decl.getComponentName(), location);
            annotation = childValidator.getAnnotation();
        } else {
            Wildcard card = (Wildcard)term;
            annotation = processWildcardTerm(card, elemName, location);
            // If processing the wildcard left no child validator, a lax one is used so the child's
            // events still reach the next receiver.
            if (childValidator == null) {
                // no child element declaration found, so child is assumed valid
                childValidator = new LaxValidator(getNextReceiver());
            }
        }
        // The start tag goes on through AttributeValidator carrying the annotation chosen above.
        super.startElement(elemName, annotation, attributes, namespaces, location, properties);
    }

    /**
     * Builds a message for a child with no matching edge, or for end of content when nodeName is
     * null, as endElement passes it. Each stage sets explained when it finds a specific reason,
     * and the generic list of allowed elements is added only if none did.
     */
    private String supplyReasonForNonMatch(NodeName nodeName, PreparedSchema schema) {
        // At end of content, -1 stands for the missing name, so no element edge can match it.
        int fingerprint = nodeName == null ? -1 : nodeName.obtainFingerprint(getNamePool());

        StringBuilder fsb = new StringBuilder(64);
        if (getContainingElement() != null) {
            fsb.append("In content of ").append(getContainingElementName()).append(": ");
        }

        boolean explained = false;

        if (nodeName == null) {
            // With no child ever reaching the transition step, the element was empty.
            if (previousElement == -1) {
                fsb.append("Empty content is not allowed. ");
            } else {
                fsb.append("The content is incomplete. ");
                // Handle the case where the error is at end-of-sequence

                try {
                    StructuredQName firstOmission = null;
                    HashSet<StructuredQName> possibleOmissions = new HashSet<StructuredQName>();
                    // Each element edge is followed one step, and its name is collected if the
                    // state it reaches is final, meaning that one more element would complete the
                    // content.
                    for (Edge e : state.getEdges()) {
                        if (e.getParticle() instanceof ElementParticle) {
                            StructuredQName omission = e.getParticle().getTargetComponentName();
                            int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                            AutomatonState s = state.getTransition(omittedfp, type, getValidationContext().getSchema()).getTargetState();
                            if (s.isFinalState()) {
                                possibleOmissions.add(omission);
                                if (firstOmission == null) {
                                    firstOmission = omission;
                                }
                            }
                        }
                    }
                    // One candidate is named, two to five are listed, and more than five give just
                    // one example. For example, three candidates a, b and c give "one of: a, b,
                    // c", in HashSet order.
                    if (!possibleOmissions.isEmpty()) {
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It would be valid if followed by ")
                                    .append(Err.wrap(firstOmission.getEQName(), Err.ELEMENT)).append(". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It would be valid if followed by another element, for example ")
                                    .append(Err.wrap(firstOmission.getEQName(), Err.ELEMENT)).append(". ");
                        } else {
                            fsb.append("It would be valid if followed by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                fsb.append(Err.wrap(poss.getEQName(), Err.ELEMENT));
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                } catch (MissingComponentException e) {
                    // no further explanation available
                }
            }
        } else if (state instanceof SuffixState) {
            fsb.append("The content model does not allow element ")
                    .append(Err.wrap(nodeName.getStructuredQName().getDisplayName(), Err.ELEMENT))
                    .append(" to appear after an element that matches the suffix open content wildcard. ");
            explained = true;
        } else {
            fsb.append("The content model does not allow element ");
            fsb.append(Err.wrap(nodeName.getStructuredQName().getDisplayName(), Err.ELEMENT));

            if (previousElement == -1) {
                fsb.append(" to appear as the first child. ");
            } else if (previousElement == fingerprint) {
                try {
                    if (Cardinality.allowsMany(type.getElementParticleCardinality(fingerprint, schema, false))) {
                        fsb.append(" to appear this many times. ");
                    } else {
                        fsb.append(" to appear more than once. ");
                    }
                } catch (MissingComponentException e) {
                    fsb.append(" to appear more than once. ");
                }
                explained = true;
            } else {
                fsb.append(" to appear immediately after element ");
                fsb.append(Err.wrap(getNamePool().getDisplayName(previousElement), Err.ELEMENT));
                fsb.append(". ");
            }

            try {
                if (!explained) {
                    // See if there's a chance of matching anyway, if we move on to a later particle...
                    if (type.getElementParticleType(fingerprint, schema, false) != null) {
                        StructuredQName firstOmission = null;
                        HashSet<StructuredQName> possibleOmissions = new HashSet<StructuredQName>();
                        for (Edge e : state.getEdges()) {
                            if (e.getParticle() instanceof ElementParticle) {
                                StructuredQName omission = e.getParticle().getTargetComponentName();
                                int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                                AutomatonState s = state.getTransition(omittedfp, type, schema).getTargetState();
                                if (s.getTransition(fingerprint, type, schema) != null) {
                                    possibleOmissions.add(omission);
                                    if (firstOmission == null) {
                                        firstOmission = omission;
                                    }
                                }
                            }
                        }
                        if (!possibleOmissions.isEmpty()) {
                            if (possibleOmissions.size() == 1) {
                                fsb.append("It must be preceded by ")
                                        .append(Err.wrap(firstOmission.getEQName(), Err.ELEMENT)).append(". ");
                            } else if (possibleOmissions.size() > 5) {
                                fsb.append("It must be preceded by another element, for example ")
                                        .append(Err.wrap(firstOmission.getEQName(), Err.ELEMENT)).append(". ");
                            } else {
                                fsb.append("It must be preceded by one of: ");
                                boolean first = true;
                                for (StructuredQName poss : possibleOmissions) {
                                    if (!first) {
                                        fsb.append(", ");
                                    }
                                    // Candidates in the same namespace as the offending element
                                    // are shown by local name alone to keep the message short.
                                    if (poss.hasURI(nodeName.getNamespaceUri())) {
                                        fsb.append(Err.wrap(poss.getLocalPart(), Err.ELEMENT));
                                    } else {
                                        fsb.append(Err.wrap(poss.getEQName(), Err.ELEMENT));
                                    }
                                    first = false;
                                }
                                fsb.append(". ");
                            }
                            explained = true;
                        }

                    }
                }
            } catch (MissingComponentException e) {
                // no further explanation available
            }

            // A local name that matches an expected element suggests a namespace error. The first
            // such edge gives the found and expected namespaces.
            if (!explained) {

                // See if there's a transition with the right local name, where we can report a namespace
                // discrepancy. If we find one, we probably have the right Edge instance.

                String foundLocal = nodeName.getLocalPart();
                NamespaceUri foundURI = nodeName.getNamespaceUri();
                for (Edge e : state.getEdges()) {
                    if (e.getParticle() instanceof ElementParticle) {
                        String local = ((ElementParticle) e.getParticle()).getName();
                        if (local.equals(foundLocal)) {
                            NamespaceUri uri = ((ElementParticle) e.getParticle()).getNamespaceURI();
                            fsb.append("The element is in ")
                                    .append(foundURI.isEmpty() ? "no namespace" : "namespace " + foundURI)
                                    .append(" but it should be in ")
                                    .append(uri.isEmpty() ? "no namespace" : "namespace " + uri)
                                    .append(". ");
                            explained = true;
                            break;
                        }
                    }
                }
            }
            if (!explained) {
                // The open-content wildcard's own reason for rejecting the element is appended
                // only when it supplies one.
                Wildcard openContentWildcard = type.getOpenContentWildcard();
                if (openContentWildcard != null) {
                    String s = openContentWildcard.reasonForNonMatch(nodeName, true, schema, type);
                    if (s != null) {
                        fsb.append("It does not match the open content wildcard: ");
                        fsb.append(s);
                    }
                }
            }
        }

        // Fallback: lists each element name and wildcard that the current state accepts.
        if (!explained) {
            // Display the complete set of possible transitions.

            Set<String> specificTransitions = new HashSet<String>();
            StructuredQName expected = null;
            Set<NamespaceUri> specificURIs = new HashSet<NamespaceUri>();
            NamespaceUri namespace = null;
            for (Edge e : state.getEdges()) {
                if (e.getParticle() instanceof ElementParticle) {
                    // expected and namespace keep the values from the last element edge seen. They
                    // are used only when there is one name, or when all names share one namespace.
                    expected = e.getParticle().getTargetComponentName();
                    specificTransitions.add(((ElementParticle) e.getParticle()).getDisplayName());
                    namespace = ((ElementParticle) e.getParticle()).getNamespaceURI();
                    specificURIs.add(namespace);
                }
            }

            Set<Wildcard> wildcards = new HashSet<Wildcard>();
            for (Edge e : state.getEdges()) {
                if (e.getParticle() instanceof ElementWildcard) {
                    wildcards.add(((ElementWildcard) e.getParticle()).getWildcard());
                }
            }

            // A state with no outgoing edges either rejects everything from the start or is the
            // end of the content.
            if (specificTransitions.isEmpty() && wildcards.isEmpty()) {
                if (previousElement == -1) {
                    fsb.append("In fact, nothing is allowed: the type has no valid instances. ");
                } else {
                    fsb.append("No further elements are allowed at this point. ");
                }
            } else {
                if (!specificTransitions.isEmpty()) {
                    if (specificTransitions.size() == 1) {
                        fsb.append("Expected ");
                        fsb.append(Err.wrap(expected.getEQName(), Err.ELEMENT));
                        if (state.isFinalState()) {
                            fsb.append(" or nothing");
                        }
                        fsb.append(". ");
                    } else {
                        // When all names share one namespace, that namespace is stated once and
                        // prefixes are cut from each display name.
                        boolean uniform = specificURIs.size() == 1;
                        fsb.append("The following elements would be valid here");
                        if (uniform) {
                            fsb.append(", all in ");
                            fsb.append(namespace.isEmpty() ? "no namespace" : "namespace " + namespace);
                        }
                        fsb.append(": ");
                        int i = 0;
                        for (String s : specificTransitions) {
                            // At most ten names are listed. For example, thirteen names give ten
                            // names followed by ", and 3 others".
                            if (i >= 10) {
                                fsb.append(", and ").append(specificTransitions.size() - 10).append(" others");
                                break;
                            } else {
                                if (i++ > 0) {
                                    fsb.append(", ");
                                }
                            }
                            if (uniform) {
                                int c = s.indexOf(':');
                                if (c < 0) {
                                    fsb.append(s);
                                } else {
                                    fsb.append(s.substring(c + 1));
                                }
                            } else {
                                fsb.append(s);
                            }
                        }
                        // A final state means ending the content here would also have been valid.
                        if (state.isFinalState()) {
                            fsb.append(" (or nothing)");
                        }
                        fsb.append(". ");
                    }
                }

                // At end of content, wildcards are only mentioned. For a rejected child, a single
                // wildcard's own reason for not matching is appended.
                if (nodeName == null) {
                    if (!wildcards.isEmpty()) {
                        if (!specificTransitions.isEmpty()) {
                            fsb.append("Alternatively, an element that matches ");
                        } else {
                            fsb.append("Expected an element that matches ");
                        }
                        if (wildcards.size() == 1) {
                            fsb.append("the");
                        } else {
                            fsb.append("an");
                        }
                        fsb.append(" <xs:any> wildcard. ");
                    }
                } else if (wildcards.size() == 1) {
                    for (Wildcard w : wildcards) {
                        fsb.append("There is an <xs:any> wildcard, but it does not match: ");
                        fsb.append(w.reasonForNonMatch(nodeName, true, schema, type));
                    }
                } else if (wildcards.size() > 1) {
                    fsb.append("There are several <xs:any> wildcards, but none of them match. ");
                }
            }
        }

        return fsb.toString();
    }

    /**
     * Error recovery - create a validator for the context-determined type of this element if there is one,
     * otherwise an "any type" validator, to process this element and its children
     * @param elemName      element name
     * @param attributes    attributes for this element
     * @param namespaces    namespace declarations for this element
     * @param locationId    location code for this element
     * @param properties    properties of the element
     */

    private void recover(NodeName elemName,  AttributeMap attributes, NamespaceMap namespaces,
                         Location locationId, int properties) throws XPathException {
        // Cleared first so that the fallback below applies when no typed validator can be built.
        childValidator = null;
        // The type that this element name would have in this content model, found by name alone,
        // regardless of position.
        SchemaType childType = compiledType.getContextDeterminedTypeForElement(elemName.getStructuredQName());
        // An abstract complex type cannot be used for an instance, so that case falls back to the
        // any-type validator.
        if (childType != null && !(childType.isComplexType() && ((ComplexType)childType).isAbstract())) {
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
            childValidator = makeValidator(null, elemName.getStructuredQName(), locationId,
                                                  getValidationContext(), childType, 8,
                                                  getPipelineConfiguration(), nextReceiver, failures);
            // Any failure collected while building the child's validator is reported here.
            for (ValidationFailure failure : failures) {
                reportValidationError(failure, false, locationId);
            }
        }
        if (childValidator == null) {
            childType = AnyType.INSTANCE;
            childValidator = new AnyTypeValidator(nextReceiver);
        }
        // The start tag goes directly to nextReceiver rather than through super.startElement,
        // annotated with the recovered type or AnyType.
        nextReceiver.startElement(elemName, childType, attributes, namespaces, locationId, properties);
    }


    @Override
    protected ContentValidator getChildValidator() {
        // Returns the validator set up for the most recent child, whether by a normal match, a
        // wildcard, or recover.
        return childValidator;
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // The nil check runs before any content rule.
        checkNoCharactersWhenNil(locationId);

        // In mixed content, every text node is forwarded, and it is also buffered only when a
        // fixed or default value needs the element's text in endElement.
        if (mixed) {
            if (fixedValue != null || defaultValue != null) {
                if (buffer==null) {
                    buffer = new UnicodeBuilder();
                }
                buffer.accept(chars);
            }
            nextReceiver.characters(chars, locationId, properties);

        } else {
            // In element-only content, whitespace is allowed and dropped when stripping is
            // configured. For example, "\n  " passes, while "x" is reported.
            if (Whitespace.isAllWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                String message = "The content model for " + getContainingElementName() +
                        " does not allow character content";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                // This error does not set locallyInvalid, so the child elements still go through
                // the automaton afterwards.
                reportValidationError(ve, true, locationId);
            }
        }
    }

    /**
     * End element.
     *
     * @throws net.sf.saxon.trans.XPathException if validation of the content of the element fails
     */
    @Override
    public void endElement()
            throws XPathException {

        // The fixed value is checked first, then the default is inserted, then the final-state
        // check runs, and the end tag is forwarded last.
        if (fixedValue != null) {
            // A nilled element with a fixed value is an error. Returning here also skips the
            // default and final-state checks.
            if (isNilled()) {
                String message = "The " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            if (buffer == null || buffer.isEmpty()) {
                // With no buffered text, the fixed value is supplied as the content by passing it
                // to characters.
                characters(fixedValue, Loc.NONE, 0);
            } else {
                // The buffered text must equal the fixed value exactly, character for character.
                if (!buffer.toUnicodeString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName() +
                            " differs from the fixed value defined in the schema. Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                            ", actual value is " + Err.wrap(buffer.toString(), Err.VALUE);
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(type);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }

        // The default is used only for an element with no child elements and no buffered text,
        // such as an empty tag.
        if (defaultValue != null && !foundChildren && (buffer==null || buffer.isEmpty())) {
            characters(defaultValue, Loc.NONE, 0);
        }

        // Incomplete content is reported only when the element is not nilled and no earlier
        // content error was found, since recover leaves the state unchanged.
        if (!state.isFinalState() && !isNilled() && !locallyInvalid) {
            String message = supplyReasonForNonMatch(null, getValidationContext().getSchema());
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(type);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        // The end tag is forwarded on every path, including after errors.
        nextReceiver.endElement();
    }

}

package com.welromex.ee.validate;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.CompiledComplexType;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validates the content of an element whose complex type has an xs:all group as its content model. No
 * finite state machine is built for such a type: the children may appear in any order, each is matched
 * to its particle through the maps of the {@link AllModelGroup} (by name, or else by one of its
 * wildcards) and counted against the particle's maximum, and at the end of the element every particle's
 * minimum must have been reached. Attributes, text, fixed and default values and recovery after an
 * error are handled as for any other complex type.
 */

public class AllContentValidator extends ComplexContentValidator {

    private final AllModelGroup group;
    private final boolean optional;     // true if the xs:all group itself has minOccurs="0"
    private final boolean fixed;        // true if the element has a fixed value, which allows no child element
    private final int[] counts;         // occurrences so far, per slot of the group (wildcards first)

    /**
     * Create a validator for the content of an element whose type has xs:all content
     *
     * @param declaration the element declaration, or null
     * @param type        the compiled complex type, whose content model is an xs:all group
     * @param next        the next receiver in the validation pipeline
     * @throws MissingComponentException if a component of the type is missing
     */

    public AllContentValidator(ElementDecl declaration, CompiledComplexType type, Receiver next)
            throws MissingComponentException {
        super(declaration, type, next);
        ModelGroupParticle all = type.getType().getAllCompositor();
        group = (AllModelGroup) all.getGroup();
        optional = all.getMinOccurs() == 0;
        fixed = declaration != null && declaration.getFixedValue() != null;
        counts = new int[group.getMinima().length];
    }

    /**
     * Start a child element: it is matched to a particle of the xs:all group and validated by the
     * validator for the particle's declaration or wildcard. An element that matches no particle, or
     * one that has reached its maximum, is reported and recovered from.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType elemType, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        SchemaType annotation = locallyInvalid || fixed ? null : match(elemName, location);
        if (annotation == null) {
            // the superclass reports the fixed content, or recovers from the error
            super.startElement(elemName, elemType, attributes, namespaces, location, properties);
            return;
        }
        foundChildren = true;
        checkNoChildrenWhenNil(location);
        if (childValidator instanceof SkipValidator) {
            properties |= 0x400000;
        }
        childValidator.openElement(elemName, annotation, attributes, namespaces, location, properties,
                                   getValidationContext());
    }

    /**
     * Find the particle that a child element matches, count it, and choose the child validator
     *
     * @return the type annotation of the child, or null if it is not allowed, after reporting the error
     */

    private SchemaType match(NodeName elemName, Location location) throws XPathException {
        int fingerprint = elemName.obtainFingerprint(getNamePool());
        ElementDecl decl = group.getDeclarationMap().get(fingerprint);
        int slot = decl == null ? -1 : group.getCounterMap().get(fingerprint);
        List<ElementWildcard> wildcards = group.getWildcards();
        for (int i = 0; slot < 0 && i < wildcards.size(); i++) {
            if (wildcards.get(i).getWildcard().matches(
                    elemName, true, getValidationContext().getSchema(), (UserComplexType) getSchemaType())) {
                slot = i;
            }
        }
        int max = slot < 0 ? 0 : group.getMaxima()[slot];
        if (slot < 0 || ++counts[slot] > max && max != -1) {
            String times = slot < 0 ? "" : max == 1 ? " more than once" : " more than " + max + " times";
            ValidationFailure ve = new ValidationFailure(prefix() + "The content model does not allow element " +
                    Err.wrap(elemName.getDisplayName(), Err.ELEMENT) + " to appear" + times + ". ");
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
            return null;
        }
        if (decl != null) {
            makeChildValidator(decl, elemName.getStructuredQName(), location, 0);
            childValidator.setContainingElement(decl.getComponentName(), location);
            return childValidator.getAnnotation();
        }
        SchemaType annotation = processWildcardTerm(wildcards.get(slot).getWildcard(), elemName, location);
        if (childValidator == null) {
            // no child element declaration found, so child is assumed valid
            childValidator = new LaxValidator(getNextReceiver());
        }
        return annotation;
    }

    private String prefix() {
        return getContainingElement() == null ? "" : "In content of " + getContainingElementName() + ": ";
    }

    /**
     * End of the element: every particle of the xs:all group must have reached its minimum, unless the
     * element is nilled, already invalid, or empty while the group itself is optional
     */

    @Override
    public void endElement() throws XPathException {
        if (!isNilled() && !locallyInvalid && (foundChildren || !optional)) {
            StringBuilder missing = new StringBuilder();
            int[] minima = group.getMinima();
            StructuredQName[] names = group.getNameCodes();
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] < minima[i]) {
                    missing.append(names[i] == null ? " An element matching the <xs:any> wildcard"
                                           : " Element " + Err.wrap(names[i].getEQName(), Err.ELEMENT))
                            .append(minima[i] == 1 ? " is required." : " must appear at least " + minima[i] + " times.");
                }
            }
            if (missing.length() > 0) {
                ValidationFailure ve = new ValidationFailure(prefix() + "The content is incomplete." + missing);
                ve.setConstraintReference(1, "cvc-complex-type", "2.4");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // the state machine of an xs:all type has no transitions, so its end check does not apply here
        locallyInvalid = true;
        super.endElement();
    }
}

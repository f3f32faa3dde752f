/*
 * Validates an element laxly: it looks up a global element declaration for each start tag and a
 * global attribute declaration for each attribute, checking and annotating whatever it finds a
 * declaration for. In startElement, a child validator is built from the element declaration first,
 * then each attribute is rewritten through processAttribute, and the element is forwarded with the
 * child validator's annotation. Attributes with no declaration are passed on as untypedAtomic,
 * except xml:id, which is checked as xs:ID. Validation errors are reported through
 * reportValidationError, and the attribute or element is still passed on.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * This class represents a lax validator, which validates an element against a schema, if able
 */

public class LaxValidator extends ContentValidator {

    public LaxValidator(Receiver next) {
        super(next);
    }

    @Override
    public net.sf.saxon.type.SchemaType getSchemaType() {
        // No single schema type applies to this validator; startElement takes each element's
        // annotation from the child validator instead.
        return null;
    }

    /**
     * startElement event
     *
     * @param elemName   The name of the element.
     * @param type       The type annotation of the element.
     * @param attributes The attributes of the element
     * @param location   provides information such as line number and system ID.
     */
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties)
            throws XPathException {
        // The fingerprint is obtained from the name pool so the schema's global element
        // declaration can be looked up by integer key.
        int fp = elemName.obtainFingerprint(getNamePool());
        ElementDecl decl = getValidationContext().getSchema().getElementDecl(fp);
        StructuredQName name = elemName.getStructuredQName();
        makeChildValidator(decl, name, location, 2);
        checkNoChildrenWhenNil(location);
        // Attributes are validated one by one into a new list because each AttributeInfo must be
        // replaced by a copy that carries its new annotation.
        List<AttributeInfo> attList = new ArrayList<>(attributes.size());
        for (AttributeInfo att : attributes) {
            attList.add(processAttribute(att));
        }
        AttributeMap validatedAtts = SequenceTool.attributeMapFromList(attList);
        // The incoming type argument is discarded; the annotation chosen by the child validator
        // for this element takes its place.
        type = childValidator.getAnnotation();
        super.startElement(elemName, type, validatedAtts, namespaces, location, properties);
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Returns a copy of the attribute with a type annotation: the declared simple type if the
     * value is valid, otherwise untypedAtomic, or xs:ID for xml:id.
     */
    protected AttributeInfo processAttribute(AttributeInfo att)
            throws XPathException {

        String value = att.getValue();
        // This remains the annotation whenever there is no declaration or the declared type
        // rejects the value.
        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;
        getConfiguration();
        StructuredQName attributeName = att.getNodeName().getStructuredQName();
        AttributeDecl decl = getValidationContext().getSchema().getAttributeDecl(attributeName);
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // The tidied value is validated against the declared simple type; a non-null failure
            // means the value is not in the type's lexical space.
            ValidationFailure err = type.validateContent(
                    StringView.of(att.getValue()).tidy(), getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                // On failure, the annotation stays untypedAtomic and the original string is kept.
                err.setConstraintReference(1, "cvc-complex-type", "3");
                err.setSchemaType(type);
                reportValidationError(err, false, att.getLocation());
            } else {
                if (type instanceof UserAtomicType) {
                    // For a user-defined atomic type, the value is replaced by the shared instance
                    // returned by getSharedInstance.
                    value = ((UserAtomicType) type).getSharedInstance(value);
                }
                annotation = type;
                // The fixed-value test runs only after the value has passed type validation, so it
                // compares a value already known to be valid.
                ValueConstraint constraint = decl.getFixedValueConstraint();
                if (constraint != null) {
                    if (!constraint.testFixedValue(getConfiguration(),
                            StringView.of(value).tidy(),
                            type, getNamespaceResolver())) {
                        AtomicSequence fixed = decl.getFixedValue();
                        // If the declared fixed value is not a single AtomicValue, the message
                        // ends without showing the required value.
                        String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                                " of attribute " + Err.wrap(att.getNodeName().getDisplayName(), Err.ATTRIBUTE) +
                                " does not match the required fixed value " + (fixed instanceof AtomicValue ? Err.wrap(fixed.getUnicodeStringValue(), Err.VALUE) : "");
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-au", "0");
                        ve.setSchemaType(type);
                        reportValidationError(ve, false, att.getLocation());
                    }
                }

            }
        } else if (attributeName.hasURI(NamespaceUri.XML)) {
            // An undeclared xml:id is annotated xs:ID even if the check below fails, unlike
            // declared attributes, which fall back to untypedAtomic.
            if (attributeName.getLocalPart().equals("id")) {
                annotation = BuiltInAtomicType.ID;
                ValidationFailure err = (annotation).validateContent(
                        StringView.of(att.getValue()).tidy(), getNamespaceResolver(), getConfiguration().getConversionRules());
                if (err != null) {
                    err.setConstraintReference(1, "cvc-complex-type", "3");
                    err.setSchemaType(annotation);
                    reportValidationError(err, false, att.getLocation());
                }
            }
        }
        return new AttributeInfo(
                att.getNodeName(), annotation, value, att.getLocation(), att.getProperties());
    }

    /**
     * Callback interface for SAX: not for application use
     */

    public void characters(UnicodeString chars, Location locationId, int properties)
            throws XPathException {
        // Character data is rejected when the current element is nilled, before it is forwarded
        // downstream.
        checkNoCharactersWhenNil(locationId);

        super.characters(chars, locationId, properties);
    }


}

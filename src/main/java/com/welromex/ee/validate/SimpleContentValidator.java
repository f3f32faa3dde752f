package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class validates the content of an element whose type is a simple type, or a complex type
 * with simple content. The text of the element is collected and checked against the simple type
 * when the element ends; a default value is supplied for empty content and a fixed value is
 * enforced.
 */

public class SimpleContentValidator extends AttributeValidator {

    private final ElementDecl declaration;
    private final SchemaType type;
    private final SimpleType contentType;
    private final UnicodeBuilder buffer = new UnicodeBuilder();
    private Location textLocation;

    /**
     * Create a validator for simple content
     *
     * @param declaration the element declaration, or null; it supplies any default or fixed value
     * @param type        the governing type: a simple type, or a complex type with simple content
     * @param contentType the simple type of the content
     * @param next        the next receiver in the pipeline
     */

    public SimpleContentValidator(ElementDecl declaration, SchemaType type, SimpleType contentType, Receiver next) {
        super(next);
        this.declaration = declaration;
        this.type = type;
        this.contentType = contentType;
        setAnnotation(type);
        if (type instanceof UserComplexType) {
            setAttributeGroup(((UserComplexType) type).getCombinedAttributeGroup());
        }
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * A child element is not allowed in simple content; it is reported and passed on as xs:anyType
     */

    @Override
    public void startElement(NodeName elemName, SchemaType elemType, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        ValidationFailure ve = new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                " is not allowed in the content of " + getContainingElementName() + ", whose type has simple content");
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        ve.setSchemaType(type);
        reportValidationError(ve, true, location);
        childValidator = new AnyTypeValidator(getNextReceiver());
        nextReceiver.startElement(elemName, AnyType.INSTANCE, attributes, namespaces, location, properties);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        checkNoCharactersWhenNil(locationId);
        if (textLocation == null) {
            textLocation = locationId;
        }
        buffer.accept(chars);
    }

    @Override
    public void endElement() throws XPathException {
        ValueConstraint fixed = declaration == null ? null : declaration.getFixedValueConstraint();
        if (isNilled()) {
            if (fixed != null) {
                ValidationFailure ve = new ValidationFailure("The " + getContainingElementName() +
                        " has a fixed value so it must not be nil");
                ve.setConstraintReference(1, "cvc-elt", "3.3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
            }
            if (!buffer.isEmpty()) {
                nextReceiver.characters(buffer.toUnicodeString(), textLocation, ReceiverOption.NONE);
            }
        } else {
            UnicodeString value = buffer.toUnicodeString();
            if (buffer.isEmpty() && declaration != null && declaration.getValueConstraint() != null) {
                value = declaration.getValueConstraint().getLexicalForm();
            }
            ValidationFailure err = contentType.validateContent(value, getNamespaceResolver(), getValidationContext());
            if (err != null) {
                err.setSchemaType(type);
                reportValidationError(err, true, getContainingElementLocationId());
            } else if (fixed != null && !fixed.testFixedValue(getConfiguration(), value, contentType, getNamespaceResolver())) {
                ValidationFailure ve = new ValidationFailure("The content of " + getContainingElementName() +
                        " does not match the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixed.getLexicalForm(), Err.VALUE) + ", actual value is " + Err.wrap(value, Err.VALUE));
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
            }
            if (!value.isEmpty()) {
                nextReceiver.characters(value, textLocation == null ? getContainingElementLocationId() : textLocation, ReceiverOption.NONE);
            }
        }
        nextReceiver.endElement();
    }
}

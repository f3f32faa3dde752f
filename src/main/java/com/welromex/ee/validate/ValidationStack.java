package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * The ValidationStack holds a ContentValidator for each element that is open in the instance
 * being validated. Events are routed to the validator of the innermost open element; when an
 * element starts, that validator chooses the validator for the new element, which is pushed.
 * The validator of the outermost element comes from its global declaration, from the required
 * top-level type, or from an initial validator supplied by the caller.
 */

public class ValidationStack extends ValidatingFilter {

    private final int validationMode;
    private final SchemaType schemaType;
    private NodeName topLevelElement;
    private ContentValidator initialValidator;
    private final List<ContentValidator> stack = new ArrayList<>();
    private boolean nilled;
    private List<ValidationFailure> xsiValidationErrors = Collections.emptyList();
    private boolean inDocument = false;

    /**
     * Create a ValidationStack
     *
     * @param context        the validation context
     * @param next           the receiver of the validated events
     * @param validationMode the validation mode for the outermost element (strict, lax, or by type)
     * @param schemaType     the type required for the outermost element, or null
     */

    public ValidationStack(ValidationContext context, Receiver next, int validationMode, SchemaType schemaType) {
        super(next);
        setValidationContext(context);
        this.validationMode = validationMode;
        this.schemaType = schemaType;
    }

    /**
     * Require the outermost element to have a given name
     *
     * @param name the required name
     */

    public void setTopLevelElement(NodeName name) {
        this.topLevelElement = name;
    }

    /**
     * Supply the validator for the outermost element
     *
     * @param validator the validator
     */

    public void setInitialValidator(ContentValidator validator) {
        this.initialValidator = validator;
    }

    /**
     * Say whether the element about to start is nilled; set from its xsi:nil attribute
     *
     * @param nilled true if xsi:nil="true"
     */

    public void setIsNilled(boolean nilled) {
        this.nilled = nilled;
    }

    /**
     * Supply the errors found in the xsi attributes of the element about to start
     *
     * @param errors the errors, reported when the element starts
     */

    public void setXsiValidationErrors(List<ValidationFailure> errors) {
        this.xsiValidationErrors = errors;
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        super.startDocument(properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        for (ValidationFailure failure : xsiValidationErrors) {
            reportValidationError(failure, true, location);
        }
        ContentValidator validator;
        if (stack.isEmpty()) {
            validator = makeOutermostValidator(elemName, location);
            validator.openElement(elemName, validator.getAnnotation(), attributes, namespaces, location, properties,
                                  getValidationContext());
        } else {
            ContentValidator parent = stack.get(stack.size() - 1);
            parent.startElement(elemName, type, attributes, namespaces, location, properties);
            validator = parent.getChildValidator();
            if (validator.getValidationContext() == null) {
                validator.setValidationContext(getValidationContext());
            }
        }
        if (!(validator instanceof AttributeValidator) && !(validator instanceof SkipValidator)) {
            validator.nilled = nilled;
        }
        stack.add(validator);
    }

    private ContentValidator makeOutermostValidator(NodeName elemName, Location location) throws XPathException {
        if (initialValidator != null) {
            ContentValidator validator = initialValidator;
            initialValidator = null;
            return validator;
        }
        if (topLevelElement != null && !topLevelElement.equals(elemName)) {
            ValidationFailure failure = new ValidationFailure("The outermost element must be " +
                    Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT) + ", but it is " +
                    Err.wrap(elemName.getDisplayName(), Err.ELEMENT));
            failure.setConstraintReference(1, "cvc-assess-elt", "1");
            reportValidationError(failure, true, location);
        }
        ElementDecl decl = schemaType != null ? null
                : getValidationContext().getSchema().getElementDecl(elemName.obtainFingerprint(getNamePool()));
        List<ValidationFailure> failures = new ArrayList<>(1);
        ContentValidator validator = ContentValidator.makeValidator(
                decl, elemName.getStructuredQName(), location, getValidationContext(), schemaType,
                validationMode, getPipelineConfiguration(), nextReceiver, failures);
        for (ValidationFailure failure : failures) {
            reportValidationError(failure, true, location);
        }
        if (validator == null) {
            validator = new AnyTypeValidator(nextReceiver);
            validator.setValidationContext(getValidationContext());
            validator.setContainingElement(elemName.getStructuredQName(), location);
        }
        return validator;
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (stack.isEmpty()) {
            nextReceiver.characters(chars, locationId, properties);
        } else {
            stack.get(stack.size() - 1).characters(chars, locationId, properties);
        }
    }

    /**
     * End of an element: its validator checks the content is complete and passes the event on, and
     * the parent's validator forgets it, so that no validator is carried over to the next child.
     * When an element validated on its own (not within a document) ends, the validation episode
     * ends too.
     */

    @Override
    public void endElement() throws XPathException {
        stack.remove(stack.size() - 1).endElement();
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).childValidator = null;
        } else if (!inDocument) {
            reportIfInvalid();
        }
    }
}

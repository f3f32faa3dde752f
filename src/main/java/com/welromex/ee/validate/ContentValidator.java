package com.welromex.ee.validate;

import com.welromex.ee.schema.CompiledComplexType;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ContentValidator validates the content of one element: it receives the events for the children
 * of the element and for the end of the element itself. The ValidationStack holds one
 * ContentValidator for each open element. When a child element starts, the validator of its parent
 * decides which validator governs the child (the child validator), which then validates the child's
 * attributes and content.
 */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * The validator for the child element most recently started
     */
    protected ContentValidator childValidator;
    /**
     * Set once an error has been found in the content of this element; later children are then
     * no longer checked against the content model
     */
    protected boolean locallyInvalid = false;
    /**
     * True if the element is nilled (xsi:nil="true" on a nillable element)
     */
    protected boolean nilled = false;
    /**
     * Messages to be written into the output as comments
     */
    protected List<String> pendingMessages;

    private SchemaType annotation;
    private StructuredQName containingElement;
    private Location containingElementLocation;
    private Nillability nillability = Nillability.IGNORED;
    private NamespaceMap namespaces;

    /**
     * Create a ContentValidator
     *
     * @param next the next receiver in the pipeline
     */

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Get the schema type against which the content is validated
     *
     * @return the schema type, or null if there is none (lax validation)
     */

    public abstract SchemaType getSchemaType();

    /**
     * Get the validator for the child element most recently started
     *
     * @return the child validator
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Set the type annotation to be given to the element
     *
     * @param annotation the type annotation
     */

    public void setAnnotation(SchemaType annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the type annotation to be given to the element: xs:anyType if none has been set
     *
     * @return the type annotation
     */

    public SchemaType getAnnotation() {
        return annotation == null ? AnyType.INSTANCE : annotation;
    }

    /**
     * Set the name and location of the element whose content this validator validates
     *
     * @param name     the element name
     * @param location the location of its start tag
     */

    public void setContainingElement(StructuredQName name, Location location) {
        this.containingElement = name;
        this.containingElementLocation = location;
    }

    public StructuredQName getContainingElement() {
        return containingElement;
    }

    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get a description of the element being validated, for use in messages
     *
     * @return for example "element &lt;item&gt;"
     */

    public String getContainingElementName() {
        if (containingElement == null) {
            return "the element";
        }
        return "element " + Err.wrap(containingElement.getDisplayName(), Err.ELEMENT);
    }

    public void setNillability(Nillability nillability) {
        this.nillability = nillability;
    }

    public Nillability getNillability() {
        return nillability;
    }

    public boolean isNilled() {
        return nilled;
    }

    /**
     * Get the namespaces in scope on the element being validated
     *
     * @return the namespace resolver
     */

    protected NamespaceResolver getNamespaceResolver() {
        return namespaces == null ? NamespaceMap.emptyMap() : namespaces;
    }

    protected AttributeInheritor getAttributeInheritor() {
        return getValidationContext().getAttributeInheritor();
    }

    /**
     * Validate the attributes of the element. This default leaves them as they are.
     *
     * @param in                   the attributes of the element
     * @param additionalNamespaces receives any namespace bindings needed by the returned attributes
     * @return the attributes, with their type annotations
     * @throws XPathException if an error is not recoverable
     */

    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces)
            throws XPathException {
        return in;
    }

    /**
     * Report a validation error; an error that makes the element locally invalid is remembered
     */

    @Override
    public void reportValidationError(ValidationFailure failure, boolean local, Location location)
            throws XPathException {
        if (local) {
            locallyInvalid = true;
        }
        super.reportValidationError(failure, local, location);
    }

    /**
     * Start a child element: the child validator, already chosen by the subclass, validates the
     * child's attributes and the start tag is passed on
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        childValidator.openElement(elemName, type, attributes, namespaces, location, properties, getValidationContext());
    }

    /**
     * Validate the attributes of this validator's own element and pass its start tag on
     */

    void openElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                     Location location, int properties, ValidationContext context) throws XPathException {
        if (getValidationContext() == null) {
            setValidationContext(context);
        }
        this.namespaces = namespaces;
        List<NamespaceBinding> additional = new ArrayList<>(0);
        AttributeMap validated = validateAttributes(attributes, additional);
        for (NamespaceBinding binding : additional) {
            namespaces = namespaces.put(binding.getPrefix(), binding.getNamespaceUri());
        }
        nextReceiver.startElement(elemName, type, validated, namespaces, location, properties);
    }

    /**
     * Report that a nilled element has a child element
     */

    protected void checkNoChildrenWhenNil(Location location) throws XPathException {
        if (nilled && !locallyInvalid) {
            ValidationFailure ve = new ValidationFailure(
                    "The " + getContainingElementName() + " is nilled, so it must not have element children");
            ve.setConstraintReference(1, "cvc-elt", "3.3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
    }

    /**
     * Report that a nilled element has character content
     */

    protected void checkNoCharactersWhenNil(Location location) throws XPathException {
        if (nilled && !locallyInvalid) {
            ValidationFailure ve = new ValidationFailure(
                    "The " + getContainingElementName() + " is nilled, so it must not have character content");
            ve.setConstraintReference(1, "cvc-elt", "3.3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
    }

    /**
     * Choose the validator for a child element and make it the child validator. Problems found
     * on the way are reported; if no validator can be made, the child is validated as xs:anyType.
     *
     * @param decl       the element declaration, or null if there is none
     * @param name       the element name
     * @param location   the location of the child's start tag
     * @param validation the validation mode: {@link Validation#LAX} makes a lax validator when
     *                   there is neither a declaration nor an xsi:type
     */

    protected void makeChildValidator(ElementDecl decl, StructuredQName name, Location location, int validation)
            throws XPathException {
        List<ValidationFailure> failures = new ArrayList<>(1);
        childValidator = makeValidator(decl, name, location, getValidationContext(), null, validation,
                                       getPipelineConfiguration(), getNextReceiver(), failures);
        for (ValidationFailure failure : failures) {
            reportValidationError(failure, true, location);
        }
        if (childValidator == null) {
            childValidator = new AnyTypeValidator(getNextReceiver());
            childValidator.setValidationContext(getValidationContext());
        }
    }

    /**
     * Make a validator for an element that is to be validated against a given type, with no
     * element name known
     *
     * @param decl     the element declaration, or null
     * @param type     the type to validate against
     * @param context  the validation context
     * @param next     the receiver of the validated events
     * @param failures receives any problems found
     * @return the validator, or null if none can be made
     */

    public static ContentValidator makeValidatorForType(ElementDecl decl, SchemaType type, ValidationContext context,
                                                        Receiver next, List<ValidationFailure> failures) {
        return makeValidator(decl, null, null, context, type, Validation.BY_TYPE,
                             next.getPipelineConfiguration(), next, failures);
    }

    /**
     * Make the validator for an element. The governing type is the type named by xsi:type if
     * present, and otherwise the supplied type or the type of the declaration.
     *
     * @param decl       the element declaration, or null if there is none
     * @param name       the element name
     * @param location   the location of the element
     * @param context    the validation context
     * @param type       the type to validate against, overriding the type of the declaration; may be null
     * @param validation the validation mode
     * @param pipe       the pipeline configuration
     * @param next       the receiver of the validated events
     * @param failures   receives any problems found, for the caller to report
     * @return the validator, or null if there is no governing type and validation is not lax
     */

    public static ContentValidator makeValidator(ElementDecl decl, StructuredQName name, Location location,
                                                 ValidationContext context, SchemaType type, int validation,
                                                 PipelineConfiguration pipe, Receiver next,
                                                 List<ValidationFailure> failures) {
        String element = name == null ? "the element" : "element " + Err.wrap(name.getDisplayName(), Err.ELEMENT);
        try {
            SchemaType declared = type;
            if (declared == null && decl != null) {
                declared = decl.hasTypeAlternatives() ? selectTypeAlternative(decl, context, pipe) : decl.getType();
            }
            SchemaType governing = declared;
            SchemaType xsiType = context.getXSIType();
            if (xsiType != null) {
                if (declared == null) {
                    governing = xsiType;
                } else {
                    try {
                        pipe.getConfiguration().checkTypeDerivationIsOK(
                                xsiType, declared, decl == null ? 0 : decl.getBlock());
                        governing = xsiType;
                    } catch (SchemaException e) {
                        failures.add(failure("The type " + xsiType.getDescription() + " named in xsi:type on " +
                                                     element + " is not validly derived from its declared type " +
                                                     declared.getDescription() + ". " + e.getMessage(),
                                             "cvc-elt", "4.3", declared));
                    }
                }
            }
            if (decl != null && decl.isAbstract()) {
                failures.add(failure("The declaration of " + element + " is abstract", "cvc-elt", "2", governing));
            }
            ContentValidator validator;
            if (governing == null) {
                if (validation != Validation.LAX) {
                    failures.add(failure("No element declaration found for " + element, "cvc-elt", "1", null));
                    return null;
                }
                validator = new LaxValidator(next);
            } else if (governing == AnyType.INSTANCE) {
                validator = new AnyTypeValidator(next);
            } else if (governing == Untyped.INSTANCE) {
                validator = new SkipValidator(next);
            } else if (governing.isSimpleType()) {
                validator = new SimpleContentValidator(decl, governing, (SimpleType) governing, next);
            } else {
                if (((ComplexType) governing).isAbstract() && governing != xsiType) {
                    failures.add(failure("The type of " + element + " is abstract, so an xsi:type naming a " +
                                                 "concrete type is required", "cvc-type", "2", governing));
                }
                if (((ComplexType) governing).isSimpleContent()) {
                    validator = new SimpleContentValidator(
                            decl, governing, ((ComplexType) governing).getSimpleContentType(), next);
                } else {
                    CompiledComplexType compiled =
                            context.getSchema().getCompiledComplexType((UserComplexType) governing);
                    if (compiled == null) {
                        failures.add(failure("The type " + governing.getDescription() + " of " + element +
                                                     " has not been compiled for validation", "cvc-type", "1", governing));
                        return null;
                    }
                    validator = compiled.getType().isAllContent() ? new AllContentValidator(decl, compiled, next)
                            : new ComplexContentValidator(decl, compiled, next);
                }
            }
            if (decl != null) {
                validator.setNillability(decl.isNillable() ? Nillability.ALLOWED : Nillability.DISALLOWED);
                if (!decl.getIdentityConstraints().isEmpty() && context.getConstraintChecker() != null) {
                    context.getConstraintChecker().setElementDeclaration(decl);
                }
            }
            validator.setPipelineConfiguration(pipe);
            validator.setValidationContext(context);
            validator.setContainingElement(name, location);
            if (decl != null) {
                context.recordUse("element " + decl.getComponentName().getEQName());
            }
            if (governing != null) {
                context.recordUse("type " + governing.getDescription());
            }
            return validator;
        } catch (MissingComponentException e) {
            failures.add(failure("Cannot validate " + element + ": " + e.getMessage(), "cvc-type", "1", null));
            return null;
        } catch (XPathException e) {
            failures.add(failure("Cannot select the type of " + element + ": " + e.getMessage(), "cvc-type", "1", null));
            return null;
        }
    }

    /**
     * Select the type of an element from the type alternatives of its declaration: the first
     * alternative whose condition is true of the element (with its inherited attributes) applies,
     * and an alternative without a condition always applies.
     */

    private static SchemaType selectTypeAlternative(ElementDecl decl, ValidationContext context,
                                                    PipelineConfiguration pipe)
            throws XPathException, MissingComponentException {
        NodeInfo element = context.getAttributeInheritor().makeElementWithInheritedAttributes(pipe);
        for (TypeAlternative alternative : decl.getTypeAlternatives()) {
            XPathExpression condition = alternative.getCondition();
            if (condition == null || condition.effectiveBooleanValue(
                    condition.createDynamicContext(context.getController(), element))) {
                return alternative.getSchemaType();
            }
        }
        return decl.getType();
    }

    private static ValidationFailure failure(String message, String section, String clause, SchemaType type) {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setConstraintReference(1, section, clause);
        failure.setSchemaType(type);
        return failure;
    }
}

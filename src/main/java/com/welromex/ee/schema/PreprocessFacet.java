/*
 * Holds a facet that rewrites a simple type's input string before validation and can optionally
 * map it back afterwards. preprocess and postprocess each evaluate an assertion's XPath condition
 * with the input bound to that assertion's value variable, if it has one, and return the string
 * value of the single result. XPath errors are rethrown as ValidationException. The facet never
 * rejects a value, since isConstraining is false and testAtomicValue returns true. Serialization
 * and the accessor function expose the action, the optional reverse action and the fixed flag.
 */
package com.welromex.ee.schema;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A PreprocessFacet represents the validation constraint from a saxon:preprocess declaration in a
 * simple type definition. It invokes an action that corrects the input string before it is validated.
 */

public class PreprocessFacet extends Facet {

    /**
     * The action is dereferenced without a null check in preprocess, serializeFacet and the
     * accessor, so it must be set before any of these is called; reverseAction may stay null.
     */
    Assertion action;
    Assertion reverseAction;

    /**
     * Leaves both actions null, so setAction has to be called before the facet is used.
     */
    public PreprocessFacet(){

    }

    /**
     * Create a preprocess facet
     *
     * @param action        the action applied to the input string before validation
     * @param reverseAction the action that reverses the preprocessing, or null
     */

    public PreprocessFacet(Assertion action, Assertion reverseAction) {
        this.action = action;
        this.reverseAction = reverseAction;
    }

    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "preprocess";
    }

    @Override
    public UnicodeString getValue() {
        return null;
    }

    public Assertion getAction() {
        return action;
    }

    public Assertion getReverseAction() {
        return reverseAction;
    }

    public void setAction(Assertion action) {
        this.action = action;
    }

    public void setReverseAction(Assertion action) {
        this.reverseAction = action;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // no constraints
    }

    /**
     * Apply the preprocessing action to an input string
     */

    public UnicodeString preprocess(UnicodeString input) throws ValidationException {
        XPathExpression exp = action.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            // When the assertion declares no value variable, the input is not bound and the
            // expression is evaluated without it.
            if (action.getValueVariable() != null) {
                context.setVariable(action.getValueVariable(), new StringValue(input));
            }
            // The string value of the single result becomes the text that is then validated.
            return exp.evaluateSingle(context).getUnicodeStringValue();
        } catch (XPathException err) {
            // Wrapping the error means an expression failure is reported as a validation failure
            // of the input.
            throw new ValidationException(err);
        }
    }

    public UnicodeString postprocess(UnicodeString input) throws ValidationException {
        // With no reverse action this is the identity: input "abc" is returned as "abc".
        if (reverseAction == null) {
            return input;
        }
        XPathExpression exp = reverseAction.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            if (reverseAction.getValueVariable() != null) {
                context.setVariable(reverseAction.getValueVariable(), new StringValue(input));
            }
            return exp.evaluateSingle(context).getUnicodeStringValue();
        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }

    /**
     * All work is done in preprocess, before validation, so every atomic value passes this test.
     */
    public boolean testAtomicValue(AtomicValue value) {
        // no action
        return true;
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        // The action is written first and the reverse action, if any, second, so a reader can tell
        // them apart by position.
        action.serialize(serializer);
        if (reverseAction != null) {
            reverseAction.serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        PreprocessFacet thisFacet = this;
        return SchemaStructure.accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(thisFacet);
                case "action":
                    return action.getComponentAsFunction();
                case "reverse action":
                    // A missing reverse action is reported as an empty sequence rather than an
                    // accessor function.
                    if (reverseAction == null) {
                        return EmptySequence.INSTANCE;
                    }
                    return reverseAction.getComponentAsFunction();
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }

}

package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A class representing an assertion (and implementing the XSD 1.1 xs:assertion component)
 *
 */
public class AssertionFacet extends Facet {

    // Note that an XSD 1.1 Assertion can do anything that can be done in any constraining facet in
    // XSD 1.0, including length, minLength, maxLength, pattern, minexclusive, etc.

    Assertion assertion;

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    @Override
    public String getName() {
        return "assertion";
    }

    @Override
    public String getConstraintName() {
        return "cvc-assertions-valid";
    }

    /**
     * Return the value of the constraining facet. This is simply the assertion expression text
     * @return  the assertion expression
     */
    @Override
    /*@NotNull*/public UnicodeString getValue() {
        return StringView.tidy(assertion.getConditionText());
    }

    @Override
    public void checkFacetRestriction(UserSimpleType userSimpleType, SimpleType baseType, SchemaCompiler compiler) {
        // spec has no restrictions on restriction
    }

    /**
     * A bare atomic value cannot be tested: evaluating an assertion needs validation rules, so
     * callers must use the overload that takes them.
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        throw new UnsupportedOperationException("Validation context required"); 
    }

    /**
     * Single atomic values and list values both go through testSimple and are bound to $value
     * unchanged.
     */
    public boolean testAtomicValue(AtomicValue value, ConversionRules validationContext) {
        return assertion.testSimple(value, validationContext);
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        throw new UnsupportedOperationException("Validation context required");
    }

    public boolean testListValue(AtomicSequence value, ConversionRules rules) {
        return assertion.testSimple(value, rules);
    }

    /**
     * The assertion's own element is nested inside an assert element; fixed is emitted only when
     * true.
     */
    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        assertion.serialize(serializer);
        serializer.endElement();
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        AssertionFacet facet = this;
        return SchemaStructure.accessorFunction(
                arg -> {
                    String key = arg.head().getStringValue();

                    return switch (key) {
                        // The facet's value is the assertion component itself, not its text as
                        // returned by getValue.
                        case "value" -> assertion.getComponentAsFunction();
                        case "implementation" -> new ObjectValue<>(facet);
                        case "class" -> new StringValue(getName());
                        default -> EmptySequence.INSTANCE;
                    };
                });
    }
}

package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * A constraining facet of a simple type (length, pattern, enumeration, minInclusive, and so on).
 * Each subclass represents one kind of facet; it holds the value of the facet, tests values against
 * it, and checks that it is a valid restriction of the corresponding facet of the base type.
 */

public abstract class Facet {

    private boolean fixed;
    private String message;

    /**
     * Get the name of the facet, which is also the local name of the element that defines it
     *
     * @return the facet name, for example "maxLength"
     */

    public abstract String getName();

    /**
     * Get the value of the facet
     *
     * @return the value as written in the schema (or in its normalized form)
     */

    public abstract UnicodeString getValue();

    /**
     * Set the value of the facet. Facets whose value is not given by a single attribute (assertions,
     * preprocessing, merged enumerations) do not accept one.
     *
     * @param value the value as written in the schema
     * @throws SchemaException if the value is not valid for this kind of facet
     */

    public void setValue(String value) throws SchemaException {
        throw new SchemaException("The " + getName() + " facet does not take a value attribute");
    }

    /**
     * Check that the facet is applicable to the base type, and that it is a valid restriction of the
     * facets of the base type
     *
     * @param type     the type on which the facet is defined
     * @param base     the base type
     * @param compiler the schema compiler
     * @throws SchemaException     if the facet is not allowed
     * @throws ValidationException if the value of the facet is not valid for the base type
     */

    public abstract void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException;

    /**
     * Test whether an atomic value satisfies the facet
     *
     * @param value the value to be tested
     * @return true if the value is valid against the facet
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether a list value satisfies the facet. Unless the facet constrains the list as a whole,
     * every item must satisfy it.
     *
     * @param value the list value to be tested
     * @return true if the value is valid against the facet
     */

    public boolean testListValue(AtomicSequence value) {
        for (AtomicValue item : value) {
            if (!testAtomicValue(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the facet as a function item, giving access to its properties as a schema component
     *
     * @return the function item
     */

    public abstract FunctionItem getFacetAsFunctionItem();

    /**
     * Ask whether the facet is fixed, that is, whether types derived from this one may not vary it
     *
     * @return true if fixed="true" was specified
     */

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Say whether the facet is fixed
     *
     * @param fixed true if types derived from this one may not vary the facet
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Get the message to be included in the error when a value violates the facet
     *
     * @return the user-supplied message, or null if there is none
     */

    public String getMessage() {
        return message;
    }

    /**
     * Set the message to be included in the error when a value violates the facet
     *
     * @param message the user-supplied message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the name of the validation rule that a value violating this facet contravenes, for use in
     * error messages
     *
     * @return the name of the constraint, for example "cvc-maxLength-valid"
     */

    public String getConstraintName() {
        return "cvc-" + getName() + "-valid";
    }

    /**
     * Ask whether the facet constrains the set of valid values. Facets that change the lexical form,
     * such as whiteSpace, do not.
     *
     * @return true if the facet constrains the value space
     */

    public boolean isConstraining() {
        return true;
    }

    /**
     * Get the whitespace action required by this facet
     *
     * @return -1, meaning none, unless this is a whiteSpace facet
     */

    public int getWhitespaceAction() {
        return -1;
    }

    /**
     * Get the value of the facet as an integer; meaningful for the facets whose value is a
     * non-negative integer
     *
     * @return the value of the facet
     */

    public long toLong() {
        return Long.parseLong(getValue().toString());
    }

    /**
     * Write the facet to the exported schema component model, as an element named after the facet
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        serializer.emitAttribute("value", getValue().toString());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        if (this instanceof PatternFacet && !((PatternFacet) this).getFlags().isEmpty()) {
            serializer.emitAttribute("flags", ((PatternFacet) this).getFlags());
        }
        serializer.endElement();
    }

    /**
     * Ask whether a name is the name of a facet
     *
     * @param name       the local name of an element
     * @param xsdVersion the version of XML Schema in use (10 or 11)
     * @return true if the name is that of a facet available in this version
     */

    public static boolean isFacetName(String name, int xsdVersion) {
        switch (name) {
            case "length":
            case "minLength":
            case "maxLength":
            case "pattern":
            case "enumeration":
            case "whiteSpace":
            case "minInclusive":
            case "maxInclusive":
            case "minExclusive":
            case "maxExclusive":
            case "totalDigits":
            case "fractionDigits":
            case "order":
            case "distinct":
                return true;
            case "explicitTimezone":
                return xsdVersion == Configuration.XSD11;
            default:
                return false;
        }
    }

    /**
     * Make a facet from its name and value
     *
     * @param name       the name of the facet
     * @param value      the value of the facet as written
     * @param config     the configuration
     * @param namespaces the namespace bindings in scope, used to interpret QName values of
     *                   enumeration facets
     * @return the new facet
     * @throws SchemaException if the name is not that of a facet, or the value is invalid
     */

    public static Facet makeFacet(String name, String value, Configuration config, NamespaceMap namespaces)
            throws SchemaException {
        Facet facet;
        switch (name) {
            case "length":
                facet = new LengthFacet();
                break;
            case "minLength":
                facet = new MinLengthFacet();
                break;
            case "maxLength":
                facet = new MaxLengthFacet();
                break;
            case "pattern":
                facet = new PatternFacet(config);
                break;
            case "enumeration":
                EnumerationFacet enumeration = new EnumerationFacet();
                enumeration.setNamespaceContext(namespaces);
                facet = enumeration;
                break;
            case "whiteSpace":
                facet = new WhitespaceFacet();
                break;
            case "minInclusive":
                facet = new MinInclusiveFacet();
                break;
            case "maxInclusive":
                facet = new MaxInclusiveFacet();
                break;
            case "minExclusive":
                facet = new MinExclusiveFacet();
                break;
            case "maxExclusive":
                facet = new MaxExclusiveFacet();
                break;
            case "totalDigits":
                facet = new TotalDigitsFacet();
                break;
            case "fractionDigits":
                facet = new FractionDigitsFacet();
                break;
            case "explicitTimezone":
                facet = new ExplicitTimezoneFacet();
                break;
            case "order":
                facet = new OrderFacet();
                break;
            case "distinct":
                facet = new DistinctFacet();
                break;
            default:
                throw new SchemaException("Unknown facet " + name);
        }
        facet.setValue(value);
        return facet;
    }
}

package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A Value Constraint is a (default|fixed) pair,value which can be attached to an element declaration
 * or an attribute use in a complex type definition. It can also be attached to a local element
 * declaration
 */
public class ValueConstraint {

    /**
     * The variety of a ValueConstraint: whether a default or a fixed value
     */

    public static enum Variety {
        DEFAULT, FIXED
    }

    /**
     * The variety is fixed at construction. The lexical form and typed value change during
     * makeTypedValue().
     */
    private final Variety variety;
    private UnicodeString lexicalForm;
    private AtomicSequence typedValue;
    /**
     * This must always be the hash of typedValue, because matches() and testFixedValue() reject
     * any mismatch of hashes before comparing values. It stays 0 until setValue() is called.
     */
    private int comparisonHashCode;
    /**
     * Create a value constraint object.
     *
     * @param variety  DEFAULT or FIXED
     * @param value the default or fixed value
     */
    public ValueConstraint(Variety variety, /*@Nullable*/ UnicodeString value) {
        this.variety = variety;
        this.lexicalForm = value;
        if (value!=null) { // prevent need to have null checks everywhere
            // Until makeTypedValue() runs, the typed value is the untyped string. makeTypedValue()
            // relies on it having length 1 to recognise the list case.
            this.typedValue = new StringValue(value);
        }
    }

    /**
     * Get the variety of this Value Constraint
     *
     * @return Variety.DEFAULT or Variety.FIXED
     */

    public Variety getVariety() {
        return variety;
    }

    /**
     * Get the lexical form of the default or fixed value
     *
     * @return the lexical form
     */

    /*@Nullable*/
    public UnicodeString getLexicalForm() {
        return lexicalForm;
    }

    /**
     * Set the lexical form, if it has been adjusted, for example by applying schema-defined whitespace normalization
     * @param value the adjusted lexical form
     */

    void setLexicalForm(UnicodeString value) {
        lexicalForm = value;
    }

    /**
     * Get the default or fixed value in typed form
     * @return the value converted to its declared type in the xsi:type, or if not present, its xsd:type
     */

    /*@Nullable*/
    public AtomicSequence getValue() {
        return typedValue;
    }

    /**
     * Set the typed value (namespace context for value has not yet been checked)
     * @param value the typed value
     */
    void setValue(AtomicSequence value) {
        typedValue = value;
        // The hash is computed once here, so that each later comparison can start with a cheap
        // hash test.
        comparisonHashCode = SimpleTypeComparison.getInstance().hash(value);
    }

    /**
     * Ask whether a supplied atomic sequence matches this value constraint
     *
     * @param supplied the supplied atomic sequence
     * @return true if the supplied atomic sequence matches the value constraint, using the rules
     * for atomic equality in XPath. (For example, date/time values that represent the same instant
     * in time are equal even if they are in different timezones, hexBinary values that match as strings
     * are equal.)
     */

    public boolean matches(AtomicSequence supplied) {
        SimpleTypeComparison comp = SimpleTypeComparison.getInstance();
        // Unequal hashes return false without calling equal(); equal() is called only when the
        // hashes agree.
        return comp.hash(supplied) == comparisonHashCode && comp.equal(typedValue, supplied);
    }

    private static final StringValue SV_VALUE_CONSTRAINT = new StringValue(Latin1.of("Value Constraint"));
    private static final StringValue SV_FIXED = new StringValue(Latin1.of("fixed"));
    private static final StringValue SV_DEFAULT = new StringValue(Latin1.of("default"));

    /**
     * Get the value constraint as a function. The function takes a string, representing a property
     * name, and returns a corresponding property value. The properties included are:
     *
     * "class" - the class of the component, namely "Value Constraint"
     * "variety" - the variety, either "fixed" or "default"
     * "value" - the value in typed form
     * "lexical form" - the value in lexical form
     *
     * @return an XdmFunction that can be supplied as a value to a saxon:schema-property() call
     */

    public Sequence asFunction() {

        return SchemaStructure.accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            Sequence sequence;
            switch (key) {
                case "class":
                    sequence = SV_VALUE_CONSTRAINT;
                    break;
                case "variety":
                    sequence = variety == Variety.FIXED ? SV_FIXED : SV_DEFAULT;
                    break;
                case "value":
                    // Falls back to the lexical form as a string when no typed value was ever set.
                    sequence = getValue() == null
                            ? new StringValue(getLexicalForm())
                            : getValue();
                    break;
                case "lexical form":
                    sequence = new StringValue(getLexicalForm());
                    break;
                default:
                    // Unknown property names yield an empty sequence, not an error.
                    sequence = EmptySequence.INSTANCE;
                    break;
            }
            return sequence;
        });
    }

    /**
     * Do the first part of initialization of the value constraint: namely, check that the default/fixed
     * value is acceptable according to the datatype of the enclosing declaration or attribute use. Failure
     * to meet this condition causes the schema to be rejected.
     *
     * @param compiler  the schema compiler
     * @param stype     identifies the type of the containing declaration or attribute use
     * @param resolver  Namespace resolver to handle any namespace-sensitive values
     * @param loc       location of the default/fixed value, for error messages
     * @return true if the value is acceptable; false if an error was reported
     */
    boolean  makeTypedValue(SchemaCompiler compiler, SimpleType stype, NamespaceResolver resolver, Location loc)
            throws SchemaException {
        // Normalisation happens before validation, and the normalised form replaces the stored
        // lexical form, so later serialisation emits the normalised text.
        lexicalForm = Whitespace.applyWhitespaceNormalization(
                stype.getWhitespaceAction(), lexicalForm);
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err = stype.validateContent(lexicalForm, resolver, rules);
        // A failed check is reported through the compiler, and false is returned instead of
        // throwing.
        if (err != null) {
            String val = Err.wrap(lexicalForm, 4);
            compiler.error((variety == Variety.FIXED ? "Fixed" : "Default") + " value " + Err.wrap(val)
                           + " does not not conform to the declared type: " + err.getMessage(), loc);
            return false;
        } else {

            try {
                // Namespace-sensitive types are tested first because only this branch passes the
                // resolver that QName or NOTATION values need.
                if (stype.isNamespaceSensitive()) {
                    setValue(stype.getTypedValue(lexicalForm, resolver, rules));
                } else if (stype.isAtomicType()) {
                    setValue(Converter.convert(new StringValue(lexicalForm), (AtomicType) stype, rules));
                } else if (stype instanceof AnySimpleType) {
                    setValue(new StringValue(lexicalForm));
                } else if (getValue().getLength() == 1) {
                    // expected if it's a list
                    setValue(stype.getTypedValue(lexicalForm, null, rules));
                }
                return true;
            } catch (XPathException e) {
                compiler.error(e.getMessage(), loc);
                return false;
            }
        }
    }

    /**
     * Handle the second part of initialization of the value constraint: namely, check that the default/fixed
     * value is valid relative to the type of the actual node. Failure to meet this condition means that the document
     * is invalid against the schema
     * @param config the Saxon configuration
     * @param value the value as a string
     * @param type the element or attribute type to which the value constraint is attached
     * @param resolver namespace resolver for namespace prefixes used in the document
     * @return true if the value is valid against the type
     * @throws ValidationException if the value is invalid
     */

    public boolean testFixedValue(Configuration config, UnicodeString value, SimpleType type, NamespaceResolver resolver)
            throws ValidationException {
        // Default values impose nothing on the instance, so any content passes.
        if (variety != Variety.FIXED) {
            // no action
            return true;
        }
        // The instance value is typed against the node's actual type, which may differ from the
        // declared type used by makeTypedValue().
        AtomicSequence actual = type.getTypedValue(value, resolver, config.getConversionRules());
        SimpleTypeComparison comp = SimpleTypeComparison.getInstance();
        return comp.hash(actual) == comparisonHashCode && comp.equal(actual, getValue());
    }

    /**
     * Serialize the value constraint
     * @param serializer the model serializer
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(variety == Variety.FIXED ? "fixed" : "default");
        // This needs a non-null lexical form; a constraint created with null would fail here.
        serializer.emitAttribute("lexicalForm", getLexicalForm().toString());
        serializer.emitTypedValue(getValue());
        serializer.endElement();
    }

}

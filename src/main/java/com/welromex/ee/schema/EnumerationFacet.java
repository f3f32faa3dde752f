package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * A single enumeration value as written in the schema; its typed value is worked out when it is
 * first needed.
 */
public class EnumerationFacet extends Facet {


    /**
     * The value for schema type
     */

    private UnicodeString value;

    /**
     * The typed value of the enumeration
     */

    private AtomicSequence typedValue;

    /**
     * The namespace context used for QName values
     */

    NamespaceResolver namespaceContext = null;


    public String getName() {
        return "enumeration";
    }

    /**
     * Get the value of the value of the constraint.
     *
     * @return the value of the constraint
     */

    @Override
    public UnicodeString getValue() {
        return value;
    }


    /**
     * Get the namespace context of the constraint
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the value of the enumeration
     *
     * @param value
     *            the value required by this constraint
     */

    public void setValue(String value) {
        // The lexical value is kept as written; it is converted only by getTypedValue.
        this.value = StringView.of(value).tidy();
    }


    public AtomicSequence getTypedValue(SimpleType type, ConversionRules rules)
    throws SchemaException, MissingComponentException {
        // The first result is cached. Later calls return it whatever type and rules they pass.
        if (typedValue != null) {
            return typedValue;
        }
        try {
            typedValue = type.getTypedValue(getValue(), namespaceContext, rules);
            return typedValue;
        } catch (XPathException e) {
            // A conversion failure means the enumeration value is not valid for the type.
            throw new SchemaException(e);
        }
    }

    /**
     * Check that the facet is allowed in the context of a given(base) type
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *             if the facet is not allowed or isn't valid
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        ConversionRules rules = type.getConfiguration().getConversionRules();
        if (base instanceof UserAtomicType) {
            // The conversion both checks the value against the base type and caches the result; a
            // failure is thrown as a SchemaException.
            getTypedValue(base, rules);  // this sets the typedValue field
        } else {
            // A QName-valued or NOTATION-valued enumeration cannot be checked without a namespace
            // context.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            } else {
                ValidationFailure err = base.validateContent(getValue(), namespaceContext, rules);
                if (err != null) {
                    throw new SchemaException("Enumeration value " + Err.wrap(value) +
                            " is not permitted by the base type " + base.getDescription() + ": " + err.getMessage());
                }
                // For NOTATION, the value must also name a notation declared in the schema.
                if (base == BuiltInAtomicType.NOTATION) {
                    try {
                        // parts[0] is the prefix and parts[1] is the local name.
                        String[] parts = NameChecker.getQNameParts(Whitespace.trim(getValue().toString()));
                        NamespaceUri uri = namespaceContext.getURIForPrefix(parts[0], true);
                        if (!compiler.getPreparedSchema().isDeclaredNotation(uri, parts[1])) {
                            throw new SchemaException("Enumeration value " + Err.wrap(value) +
                                                             " is not declared in the schema as an xs:notation value");
                        }
                    } catch (QNameException e) {
                        // validateContent has already accepted the value as a lexical QName, so a
                        // failure here is not expected.
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    public boolean testAtomicValue(AtomicValue value) {
        // A single enumeration value applies no check of its own; this always passes.
        return true;
    }

    /**
     * Get the value of the facet as a function item
     *
     * @return a function item corresponding to the facet
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // This facet cannot be turned into a function item; calling this always throws.
        throw new UnsupportedOperationException();
    }
}

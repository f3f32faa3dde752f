package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined list type: a value is a whitespace-separated sequence of values of the item type
 * (or, with a token separator, a sequence separated by matches of a regular expression). The facets
 * of a list type constrain the list as a whole.
 */

public class UserListType extends UserSimpleType implements ListType {

    private TypeReference itemTypeReference;
    private RegularExpression tokenSeparator;

    /**
     * Create a list type
     *
     * @param config the configuration
     */

    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
        setDerivationMethod(DERIVATION_LIST);
    }

    /**
     * Set the reference to the item type
     *
     * @param reference the item type reference
     */

    public void setItemTypeReference(TypeReference reference) {
        itemTypeReference = reference;
    }

    /**
     * Set a regular expression matching the separators between the items of a list value, to be
     * used instead of whitespace
     *
     * @param separator the regular expression
     */

    public void setTokenSeparator(RegularExpression separator) {
        tokenSeparator = separator;
    }

    /**
     * Get the item type. A list type derived by restriction from another list type has the item
     * type of its base type.
     *
     * @return the item type, or null if it is not known
     */

    @Override
    public SimpleType getItemType() {
        if (itemTypeReference != null && itemTypeReference.getTarget() instanceof SimpleType) {
            return (SimpleType) itemTypeReference.getTarget();
        } else if (getBaseType() instanceof ListType && getBaseType() != this) {
            return ((ListType) getBaseType()).getItemType();
        }
        return null;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return getItemType() != null && getItemType().isIdRefType();
    }

    @Override
    public boolean isNamespaceSensitive() {
        return getItemType() != null && getItemType().isNamespaceSensitive();
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        try {
            getTypedValue(value, nsResolver, rules);
            return null;
        } catch (ValidationException e) {
            return e.getValidationFailure();
        }
    }

    /**
     * Get the typed value of a string: the sequence of the typed values of its items, checked
     * against the facets of the list type
     *
     * @param value    the string value
     * @param resolver the namespace resolver, used if the item type is namespace-sensitive
     * @param rules    the conversion rules
     * @return the list of atomic values
     * @throws ValidationException if an item is invalid, or the list violates a facet
     */

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        SimpleType itemType = getItemType();
        if (itemType == null) {
            ValidationFailure failure = new ValidationFailure("The item type of list type " + getDescription() + " is not known");
            failure.setSchemaType(this);
            throw failure.makeException();
        }
        List<AtomicValue> items = new ArrayList<>();
        AtomicIterator tokens = tokenSeparator == null ? new Whitespace.Tokenizer(value) : tokenSeparator.tokenize(value);
        try {
            for (AtomicValue token; (token = tokens.next()) != null; ) {
                for (AtomicValue item : itemType.getTypedValue(token.getUnicodeStringValue(), resolver, rules)) {
                    items.add(item);
                }
            }
        } catch (ValidationException e) {
            ValidationFailure failure = new ValidationFailure("The value " + Err.wrap(value) +
                    " is not a valid instance of the list type " + getDescription() + ": " + e.getMessage());
            failure.setConstraintReference(2, "cvc-datatype-valid", "1");
            failure.setSchemaType(this);
            throw failure.makeException();
        } catch (XPathException e) {
            throw new ValidationException(e);
        }
        AtomicArray result = new AtomicArray(items);
        ValidationFailure failure = checkAgainstFacets(result, value, getExtendedFacetList(), rules);
        if (failure != null) {
            failure.setSchemaType(this);
            throw failure.makeException();
        }
        return result;
    }

    /**
     * Validate the definition of the list type: the item type must be a simple type that is not
     * itself a list type, and the facets must be applicable to lists
     *
     * @param compiler the schema compiler
     * @return true if the definition is valid
     * @throws SchemaException if an error is found that prevents further checking
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!isValidationNeeded()) {
            return getValidationStatus() != SchemaValidationStatus.INVALID;
        }
        if (!super.validate(compiler)) {
            return false;
        }
        boolean result = true;
        if (itemTypeReference != null) {
            SchemaComponent target = PreparedSchema.validateReference(itemTypeReference, compiler, false);
            if (target instanceof UserSimpleType) {
                result = ((UserSimpleType) target).validate(compiler);
            }
        }
        SimpleType itemType = getItemType();
        if (itemType == null) {
            compiler.error("The item type of the list type " + getDescription() + " is not a simple type", this);
            result = false;
        } else if (itemType.isListType()) {
            compiler.error("The item type of the list type " + getDescription() + " must not itself be a list type", this);
            result = false;
        }
        for (Facet facet : getExtendedFacetList()) {
            if (!(facet instanceof LengthRangeFacet || facet instanceof PatternFacet || facet instanceof EnumerationFacet ||
                    facet instanceof EnumerationFacetSet || facet instanceof WhitespaceFacet || facet instanceof AssertionFacet ||
                    facet instanceof PreprocessFacet || facet instanceof OrderFacet || facet instanceof DistinctFacet)) {
                compiler.error("The " + facet.getName() + " facet is not applicable to the list type " + getDescription(), this);
                result = false;
            }
        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        SimpleType itemType = getItemType();
        if (itemType instanceof UserSimpleType && itemType != this) {
            ((UserSimpleType) itemType).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }
}

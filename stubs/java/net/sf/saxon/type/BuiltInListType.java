// Stand-in for the engine class BuiltInListType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.value.AtomicValue;
import java.util.ArrayList;
import java.util.List;

public class BuiltInListType implements SimpleType {
    public static final BuiltInListType ANY_URIS = new BuiltInListType("anyURIs", BuiltInAtomicType.ANY_URI);

    private final String name;
    private final BuiltInAtomicType itemType;

    private BuiltInListType(String name, BuiltInAtomicType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public int getFingerprint() {
        return -1;
    }

    @Override
    public String getDisplayName() {
        return "xs:" + name;
    }

    @Override
    public SchemaType getBuiltInBaseType() {
        return this;
    }

    @Override
    public boolean isIdType() {
        return false;
    }

    @Override
    public boolean isIdRefType() {
        return false;
    }

    @Override
    public boolean isNamespaceSensitive() {
        return false;
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        for (String token : value.toString().trim().split("[ \\t\\r\\n]+")) {
            ValidationFailure failure = itemType.validateContent(StringView.of(token), nsResolver, rules);
            if (failure != null) {
                return failure;
            }
        }
        return null;
    }

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        List<AtomicValue> items = new ArrayList<>();
        // Whitespace-only input splits into one empty token, so this yields a one-item sequence
        // holding an empty anyURI. XSD list rules give an empty sequence for such input.
        for (String token : value.toString().trim().split("[ \\t\\r\\n]+")) {
            items.add(itemType.getTypedValue(StringView.of(token), resolver, rules));
        }
        return new AtomicArray(items);
    }
}

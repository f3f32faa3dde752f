// Stand-in for the engine class BuiltInAtomicType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.Whitespace;

import java.util.HashMap;
import java.util.Map;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class BuiltInAtomicType implements SchemaType, AtomicType {

    static final Map<String, BuiltInAtomicType> BY_LOCAL_NAME = new HashMap<>();

    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic");
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType("QName");
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer");
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType("decimal");

    private final String name;

    private BuiltInAtomicType(String name) {
        this.name = name;
        BY_LOCAL_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static final BuiltInAtomicType ID = new BuiltInAtomicType("ID");
    public static final BuiltInAtomicType ANY_URI = new BuiltInAtomicType("anyURI");
    public static final BuiltInAtomicType NOTATION = new BuiltInAtomicType("NOTATION");
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType("dateTime");
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType("double");
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = new BuiltInAtomicType("nonNegativeInteger");
    public static final BuiltInAtomicType POSITIVE_INTEGER = new BuiltInAtomicType("positiveInteger");
    public static final BuiltInAtomicType NCNAME = new BuiltInAtomicType("NCName");
    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType("anyAtomicType");
    public static final BuiltInAtomicType TOKEN = new BuiltInAtomicType("token");
    public static final BuiltInAtomicType NORMALIZED_STRING = new BuiltInAtomicType("normalizedString");

    private static final String NCNAME_REGEX = "[\\p{L}_][\\p{L}\\p{N}._\\-]*";

    @Override
    public int getFingerprint() {
        return StandardNames.getFingerprint(NamespaceUri.SCHEMA, name);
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
        return this == ID;
    }

    @Override
    public boolean isIdRefType() {
        return name.equals("IDREF");
    }

    @Override
    public boolean isNamespaceSensitive() {
        return this == QNAME || name.equals("NOTATION");
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        String v = this == STRING || this == UNTYPED_ATOMIC ? value.toString()
                : value.toString().replaceAll("[ \\t\\r\\n]+", " ").trim();
        boolean valid;
        switch (name) {
            case "boolean":
                valid = v.matches("true|false|1|0");
                break;
            case "integer":
                valid = v.matches("[+-]?[0-9]+");
                break;
            case "ID":
                valid = v.matches(NCNAME_REGEX);
                break;
            case "QName":
                int colon = v.indexOf(':');
                valid = v.matches("(" + NCNAME_REGEX + ":)?" + NCNAME_REGEX)
                        && (colon < 0 || nsResolver.getURIForPrefix(v.substring(0, colon), false) != null);
                break;
            default:
                valid = true;
        }
        if (valid) {
            return null;
        }
        ValidationFailure failure = new ValidationFailure("The value \"" + v + "\" is not a valid " + getDisplayName());
        failure.setConstraintReference(2, "cvc-datatype-valid", "1");
        return failure;
    }

    @Override
    public AtomicValue getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        ValidationFailure failure = validateContent(value, resolver, rules);
        if (failure != null) {
            throw failure.makeException();
        }
        String v = value.toString().trim();
        if (this == BOOLEAN) {
            return BooleanValue.get(v.equals("true") || v.equals("1"));
        }
        return this == UNTYPED_ATOMIC ? new UntypedAtomicValue(value.toString()) : new StringValue(v);
    }

    @Override
    public int getWhitespaceAction() {
        return this == STRING || this == UNTYPED_ATOMIC ? Whitespace.PRESERVE
                : this == NORMALIZED_STRING ? Whitespace.REPLACE : Whitespace.COLLAPSE;
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        BuiltInAtomicType target = this;
        return new StringConverter() {
            @Override
            public ConversionResult convertString(UnicodeString input) {
                ValidationFailure failure = target.validateContent(input, null, rules);
                if (failure != null) {
                    return failure;
                }
                try {
                    return target.getTypedValue(input, null, rules);
                } catch (ValidationException e) {
                    return new ValidationFailure(e.getMessage());
                }
            }
        };
    }
}

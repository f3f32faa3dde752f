// Stand-in for the engine class AnySimpleType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.UntypedAtomicValue;

public final class AnySimpleType implements SimpleType {

    public static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
    }

    @Override
    public int getFingerprint() {
        return StandardNames.XS_ANY_SIMPLE_TYPE;
    }

    @Override
    public String getDisplayName() {
        return "xs:anySimpleType";
    }

    @Override
    public SchemaType getBaseType() {
        return AnyType.INSTANCE;
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        return null;
    }

    @Override
    public SchemaType getBuiltInBaseType() {
        return this;
    }

    @Override
    public boolean isNamespaceSensitive() {
        return false;
    }

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules) {
        return new UntypedAtomicValue(value.toString());
    }
}

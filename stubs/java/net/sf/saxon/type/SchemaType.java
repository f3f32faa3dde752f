// Stand-in for the engine class SchemaType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.UntypedAtomicValue;

public interface SchemaType extends SchemaComponent {

    default String getName() {
        String name = getDisplayName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Every type defaults to the XML Schema namespace in this stub; in Saxon each type reports its
     * own.
     */
    default NamespaceUri getTargetNamespace() {
        return NamespaceUri.SCHEMA;
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName("xs", getTargetNamespace(), getName());
    }

    default boolean isSimpleType() {
        return this instanceof SimpleType;
    }

    default AtomicSequence atomize(NodeInfo node) throws XPathException {
        return new UntypedAtomicValue(node.getUnicodeStringValue().toString());
    }

    default boolean isComplexType() {
        return this instanceof ComplexType;
    }

    int getFingerprint();

    String getDisplayName();

    default String getDescription() {
        return getDisplayName();
    }

    default SchemaType getBaseType() {
        return null;
    }

    default boolean isIdType() throws MissingComponentException {
        return false;
    }

    default boolean isIdRefType() throws MissingComponentException {
        return false;
    }

    int DERIVATION_RESTRICTION = 1;

    int DERIVATION_EXTENSION = 2;

    int DERIVATION_UNION = 4;

    int DERIVATION_LIST = 8;

    default String getEQName() {
        return getStructuredQName().getEQName();
    }

    default boolean isAnonymousType() {
        return false;
    }

    default boolean isAtomicType() {
        return false;
    }

    default int getDerivationMethod() {
        return DERIVATION_RESTRICTION;
    }

    default int getFinalProhibitions() {
        return 0;
    }

    default boolean allowsDerivation(int derivation) {
        return (getFinalProhibitions() & derivation) == 0;
    }

    default int getBlock() {
        return 0;
    }

    default boolean isSameType(SchemaType other) {
        return this == other;
    }

    /**
     * The block argument is ignored in this stub; Saxon also fails when block forbids a derivation
     * step.
     */
    default void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        for (SchemaType t = this; t != null; t = t.getBaseType()) {
            if (t == base) {
                return;
            }
        }
        throw new SchemaException("Type " + getDescription() + " is not derived from type " + base.getDescription());
    }
}

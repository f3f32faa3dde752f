package com.welromex.ee.schema;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * The common superclass of user-defined simple and complex types. It holds the name of the type, the
 * reference to its base type, the method by which it is derived from the base type, and the
 * derivations that the type blocks or does not allow.
 */

public abstract class UserDefinedType extends SchemaStructure implements SchemaType, SerializableSchemaComponent {

    private StructuredQName typeName;
    private int fingerprint = -1;
    private TypeReference baseTypeReference;
    private int derivationMethod;
    private int blockProhibitions;

    /**
     * The derivations (a combination of DERIVATION_RESTRICTION, DERIVATION_EXTENSION,
     * DERIVATION_LIST and DERIVATION_UNION) that are not allowed for types derived from this one
     */

    protected int finalProhibitions;

    /**
     * Set the name of the type. Anonymous types are given a generated name in the anonymous namespace.
     *
     * @param name        the name of the type
     * @param fingerprint the fingerprint of the name in the name pool
     */

    public void setTypeName(StructuredQName name, int fingerprint) {
        this.typeName = name;
        this.fingerprint = fingerprint;
    }

    /**
     * Get the name of the type
     *
     * @return the name, which is a generated name in the anonymous namespace for an anonymous type
     */

    public StructuredQName getTypeName() {
        return typeName;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return typeName;
    }

    @Override
    public int getFingerprint() {
        if (fingerprint == -1 && typeName != null) {
            fingerprint = getConfiguration().getNamePool().allocateFingerprint(typeName.getNamespaceUri(), typeName.getLocalPart());
        }
        return fingerprint;
    }

    @Override
    public String getName() {
        return typeName == null ? "" : typeName.getLocalPart();
    }

    @Override
    public NamespaceUri getTargetNamespace() {
        return typeName == null ? NamespaceUri.NULL : typeName.getNamespaceUri();
    }

    @Override
    public String getDisplayName() {
        return typeName == null ? "" : typeName.getDisplayName();
    }

    @Override
    public String getEQName() {
        return typeName == null ? "" : typeName.getEQName();
    }

    @Override
    public boolean isAnonymousType() {
        return typeName == null || typeName.hasURI(NamespaceUri.ANONYMOUS);
    }

    /**
     * Get a description of the type for use in messages
     *
     * @return the name of a named type; for an anonymous type, a phrase locating its definition
     */

    @Override
    public String getDescription() {
        if (!isAnonymousType()) {
            return getDisplayName();
        } else if (getSystemId() != null && getLineNumber() > 0) {
            return "anonymous type defined on line " + getLineNumber() + " of " + getSystemId();
        } else {
            return "anonymous type " + getName();
        }
    }

    /**
     * Set the reference to the base type
     *
     * @param reference the base type reference
     */

    public void setBaseTypeReference(TypeReference reference) {
        baseTypeReference = reference;
    }

    /**
     * Get the reference to the base type
     *
     * @return the base type reference, or null if none has been set
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the name of the base type, which is known before the reference to it is
     * resolved
     *
     * @return the fingerprint of the base type name, or -1 if no base type has been set
     */

    public int getBaseTypeFingerprint() {
        return baseTypeReference == null ? -1 : baseTypeReference.getTargetFingerprint();
    }

    /**
     * Get the base type
     *
     * @return the base type, or null if the reference to it has not been set or resolved
     */

    @Override
    public SchemaType getBaseType() {
        return baseTypeReference == null ? null : (SchemaType) baseTypeReference.getTarget();
    }

    @Override
    public int getDerivationMethod() {
        return derivationMethod;
    }

    /**
     * Set the method by which this type is derived from its base type
     *
     * @param method one of DERIVATION_RESTRICTION, DERIVATION_EXTENSION, DERIVATION_LIST,
     *               DERIVATION_UNION
     */

    public void setDerivationMethod(int method) {
        derivationMethod = method;
    }

    /**
     * Set the method by which this type is derived from its base type, by name
     *
     * @param name "restriction" or "extension"; any other name leaves the derivation method unchanged
     */

    public void setDerivationMethodName(String name) {
        if ("restriction".equals(name)) {
            derivationMethod = DERIVATION_RESTRICTION;
        } else if ("extension".equals(name)) {
            derivationMethod = DERIVATION_EXTENSION;
        }
    }

    @Override
    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Set the derivations that are not allowed for types derived from this one (the "final" property)
     *
     * @param prohibitions a combination of the derivation method codes
     */

    public void setFinalProhibitions(int prohibitions) {
        finalProhibitions = prohibitions;
    }

    @Override
    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    @Override
    public int getBlock() {
        return blockProhibitions;
    }

    /**
     * Set the derivations that may not be substituted for this type in an instance document (the
     * "block" property)
     *
     * @param block a combination of the derivation method codes
     */

    public void setBlock(int block) {
        blockProhibitions = block;
    }

    /**
     * Test whether this is the same type as another. Two type objects are the same type if they were
     * compiled from the same definition, as happens when a schema document is read twice.
     *
     * @param other the other type
     * @return true if both represent the same type definition
     */

    @Override
    public boolean isSameType(SchemaType other) {
        return other == this || (other instanceof UserDefinedType &&
                other.getClass() == getClass() &&
                getFingerprint() == other.getFingerprint() &&
                hasSameLocation((UserDefinedType) other));
    }

    /**
     * Get the depth of the type in the type hierarchy: one more than the depth of its base type,
     * where built-in types have depth zero
     *
     * @return the number of user-defined types on the path from this type to a built-in type
     */

    public int getDepth() {
        int depth = 1;
        SchemaType base = getBaseType();
        while (base instanceof UserDefinedType && base != this && depth < 1000) {
            depth++;
            base = base.getBaseType();
        }
        return depth;
    }

    /**
     * Check whether this type is validly derived from a given base type, and throw an exception if not
     *
     * @param base  the base type
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */

    @Override
    public abstract void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException;

    /**
     * Compare two URIs for equality, treating "file:/x" and "file:///x" as the same
     *
     * @param a the first URI, possibly null
     * @param b the second URI, possibly null
     * @return true if the URIs identify the same resource
     */

    public static boolean isSameURI(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || normalizeFileURI(a).equals(normalizeFileURI(b));
    }

    private static String normalizeFileURI(String uri) {
        return uri.startsWith("file:///") ? "file:/" + uri.substring(8) : uri;
    }
}

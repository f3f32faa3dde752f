// Stand-in for the engine class BuiltInType: only what this project calls.
package net.sf.saxon.type;

public abstract class BuiltInType {

    public static SchemaType getSchemaTypeByLocalName(String name) {
        // Only atomic types are registered here, so "anyType" gives null, unlike Saxon.
        return BuiltInAtomicType.BY_LOCAL_NAME.get(name);
    }

    public static SchemaType getSchemaType(int fingerprint) {
        for (SchemaType type : new SchemaType[]{AnyType.INSTANCE, AnySimpleType.INSTANCE, Untyped.INSTANCE}) {
            if (type.getFingerprint() == fingerprint) {
                return type;
            }
        }
        for (BuiltInAtomicType type : BuiltInAtomicType.BY_LOCAL_NAME.values()) {
            if (type.getFingerprint() == fingerprint) {
                return type;
            }
        }
        return null;
    }
}

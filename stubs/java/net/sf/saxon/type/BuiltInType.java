// Stand-in for the engine class BuiltInType: only what this project calls.
package net.sf.saxon.type;

public abstract class BuiltInType {

    public static SchemaType getSchemaTypeByLocalName(String name) {
        return BuiltInAtomicType.BY_LOCAL_NAME.get(name);
    }
}

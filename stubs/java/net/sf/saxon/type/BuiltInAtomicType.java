// Stand-in for the engine class BuiltInAtomicType: only what this project calls.
package net.sf.saxon.type;

public class BuiltInAtomicType implements SchemaType, AtomicType {

    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType();
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType();
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType();

    private BuiltInAtomicType() {
    }
}

// Stand-in for the engine class BuiltInAtomicType: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;

public class BuiltInAtomicType implements SchemaType, AtomicType {

    static final Map<String, BuiltInAtomicType> BY_LOCAL_NAME = new HashMap<>();

    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic");
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType("QName");
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer");

    private final String name;

    private BuiltInAtomicType(String name) {
        this.name = name;
        BY_LOCAL_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }
}

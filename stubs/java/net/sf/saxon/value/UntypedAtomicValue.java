// Stand-in for the engine class UntypedAtomicValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value.toString());
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}

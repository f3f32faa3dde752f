// Stand-in for the engine class AnyFunctionType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class AnyFunctionType implements FunctionItemType {

    public static final AnyFunctionType INSTANCE = new AnyFunctionType();

    @Override
    public SequenceType getResultType() {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return null;
    }
}

// Stand-in for the engine class SpecificFunctionType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements FunctionItemType {

    private final SequenceType[] argumentTypes;
    private final SequenceType resultType;

    public SpecificFunctionType(SequenceType argumentType, SequenceType resultType) {
        this.argumentTypes = new SequenceType[]{argumentType};
        this.resultType = resultType;
    }

    @Override
    public SequenceType getResultType() {
        return resultType;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public static final SpecificFunctionType COMPONENT_FUNCTION_TYPE =
            new SpecificFunctionType(SequenceType.SINGLE_STRING, SequenceType.ANY_SEQUENCE);
}

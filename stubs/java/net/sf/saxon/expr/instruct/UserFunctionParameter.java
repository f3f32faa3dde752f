// Stand-in for the engine class UserFunctionParameter: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class UserFunctionParameter {

    private SequenceType requiredType;
    private StructuredQName variableQName;

    public void setRequiredType(SequenceType type) {
        requiredType = type;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setVariableQName(StructuredQName name) {
        variableQName = name;
    }
}

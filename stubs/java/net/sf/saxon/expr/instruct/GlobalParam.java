// Stand-in for the engine class GlobalParam: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class GlobalParam extends GlobalVariable {

    /**
     * Kept apart from GlobalVariable's name field, so the inherited getObjectName stays null.
     */
    private StructuredQName variableQName;
    private SequenceType requiredType = SequenceType.ANY_SEQUENCE;

    public void setVariableQName(StructuredQName name) {
        variableQName = name;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }
}

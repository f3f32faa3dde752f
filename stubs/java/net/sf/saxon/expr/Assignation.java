// Stand-in for the engine class Assignation: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public abstract class Assignation extends Expression implements LocalBinding {

    private final Operand sequenceOp = new Operand(this, null, OperandRole.NAVIGATE);
    private final Operand actionOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
    private StructuredQName variableName;
    private SequenceType requiredType;
    private int slotNumber = -1;

    public void setSequence(Expression sequence) {
        sequenceOp.setChildExpression(sequence);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public Operand getSequenceOp() {
        return sequenceOp;
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public Operand getActionOp() {
        return actionOp;
    }

    public void setVariableQName(StructuredQName variableName) {
        this.variableName = variableName;
    }

    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }
}

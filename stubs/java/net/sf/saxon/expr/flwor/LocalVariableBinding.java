// Stand-in for the engine class LocalVariableBinding: only what this project calls.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

/**
 * Local variable binding whose slot reads -999 until setSlotNumber assigns one.
 */
public class LocalVariableBinding implements LocalBinding {

    private final StructuredQName variableName;
    private final SequenceType requiredType;
    private int slotNumber = -999;

    public LocalVariableBinding(StructuredQName name, SequenceType type) {
        this.variableName = name;
        this.requiredType = type;
    }

    @Override
    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    @Override
    public int getLocalSlotNumber() {
        return slotNumber;
    }
}

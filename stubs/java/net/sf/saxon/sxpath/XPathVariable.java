// Stand-in for the engine class XPathVariable: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class XPathVariable {

    private final StructuredQName name;
    private SequenceType requiredType = SequenceType.ANY_SEQUENCE;
    private int slotNumber;

    XPathVariable(StructuredQName name) {
        this.name = name;
    }

    public void setRequiredType(SequenceType type) {
        requiredType = type;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    private GroundedValue defaultValue;

    public void setDefaultValue(GroundedValue value) {
        defaultValue = value;
    }

    public GroundedValue getDefaultValue() {
        return defaultValue;
    }
}

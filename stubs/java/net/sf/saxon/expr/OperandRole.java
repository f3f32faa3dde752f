// Stand-in for the engine class OperandRole: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public class OperandRole {

    /**
     * Only three property bits exist here; Saxon defines more, such as singleton and special focus
     * rules.
     */
    public static final int SETS_NEW_FOCUS = 1;
    public static final int USES_NEW_FOCUS = 2;
    public static final int HIGHER_ORDER = 4;

    public static final OperandRole SINGLE_ATOMIC = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ITEM);

    public static final OperandRole ATOMIC_SEQUENCE = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.ANY_SEQUENCE);

    public static final OperandRole INSPECT = new OperandRole(0, OperandUsage.INSPECTION, SequenceType.ANY_SEQUENCE);

    public static final OperandRole SAME_FOCUS_ACTION = new OperandRole(0, OperandUsage.TRANSMISSION, SequenceType.ANY_SEQUENCE);

    public static final OperandRole NAVIGATE = new OperandRole(0, OperandUsage.NAVIGATION, SequenceType.ANY_SEQUENCE);

    public static final OperandRole FOCUS_CONTROLLED_ACTION =
            new OperandRole(USES_NEW_FOCUS | HIGHER_ORDER, OperandUsage.TRANSMISSION, SequenceType.ANY_SEQUENCE);

    public static final OperandRole FOCUS_CONTROLLING_SELECT =
            new OperandRole(SETS_NEW_FOCUS, OperandUsage.TRANSMISSION, SequenceType.ANY_SEQUENCE);

    private final int properties;
    private final OperandUsage usage;
    private final SequenceType requiredType;

    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this.properties = properties;
        this.usage = usage;
        this.requiredType = requiredType;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public boolean setsNewFocus() {
        return (properties & SETS_NEW_FOCUS) != 0;
    }

    /**
     * Tests only USES_NEW_FOCUS, whereas Saxon also treats the special-focus-rules flag as
     * breaking the same focus.
     */
    public boolean hasSameFocus() {
        return (properties & USES_NEW_FOCUS) == 0;
    }

    public boolean isHigherOrder() {
        return (properties & HIGHER_ORDER) != 0;
    }
}

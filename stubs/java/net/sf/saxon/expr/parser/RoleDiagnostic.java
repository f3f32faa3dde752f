// Stand-in for the engine class RoleDiagnostic: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

public class RoleDiagnostic {

    public static final int MISC = 15;

    private final int kind;
    private final String operation;
    private final int operand;
    private String errorCode;

    public RoleDiagnostic(int kind, String operation, int operand) {
        this.kind = kind;
        this.operation = operation;
        this.operand = operand;
    }

    public RoleDiagnostic(int kind, String operation, int operand, String errorCode) {
        this(kind, operation, operand);
        this.errorCode = errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String composeErrorMessage(ItemType requiredItemType, Item item, TypeHierarchy th) {
        return "The required item type of " + (operand >= 0 ? "operand " + operand + " of " : "") + operation
                + " is " + requiredItemType + "; the supplied item is of kind " + item.getGenre();
    }

    /**
     * Gives null when no code was set. The engine class defaults to XPTY0004.
     */
    public String getErrorCode() {
        return errorCode;
    }
}

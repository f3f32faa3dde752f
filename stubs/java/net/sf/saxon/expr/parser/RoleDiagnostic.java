// Stand-in for the engine class RoleDiagnostic: only what this project calls.
package net.sf.saxon.expr.parser;

public class RoleDiagnostic {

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

    public String getErrorCode() {
        return errorCode;
    }
}

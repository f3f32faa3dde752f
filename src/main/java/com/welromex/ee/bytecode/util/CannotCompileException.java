/*
 * Checked exception describing why an expression could not be compiled, holding an optional
 * offending expression, an optional reason text and a recoverable flag. getMessage combines
 * whichever of the expression and reason are present.
 */
package com.welromex.ee.bytecode.util;

import net.sf.saxon.expr.Expression;

/**
 * The CannotCompileException is thrown if a request to compile an expression cannot be satisfied.
 */
public class CannotCompileException extends Exception {

    private Expression uncompilableExpression;
    private String reason;
    private boolean recoverable;

    public CannotCompileException() {
        assert false;
    }

    public CannotCompileException(Expression expr) {
        assert false;
        this.uncompilableExpression = expr;
    }

    public CannotCompileException(String reason, boolean recoverable) {
        this.reason = reason;
        this.recoverable = recoverable;
        assert recoverable;
    }

    public CannotCompileException(Expression expr, String reason) {
        assert false;
        this.uncompilableExpression = expr;
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        // With no expression the message is the reason, or an empty string if there is none. With
        // an expression it is the expression's class, its string form and then the reason in
        // parentheses when set.
        if (uncompilableExpression == null) {
            return reason == null ? "" : reason;
        } else {
            return uncompilableExpression.getClass().toString() + ": " + uncompilableExpression.toString()
                    + (reason == null ? "" : " (" + reason + ')');
        }
    }

    public Expression getExpression() {
        return uncompilableExpression;
    }

    /**
     * False unless the exception was built through the (reason, recoverable) constructor, since
     * the other constructors leave the field at its default.
     */
    public boolean isRecoverable() {
        return recoverable;
    }
}

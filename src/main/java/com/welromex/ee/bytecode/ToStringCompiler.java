package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass containing default implementations of methods for a compiler that can only
 * evaluate to a (Unicode)String
 */

public abstract class ToStringCompiler extends ToItemCompiler {


    /**
     * Subclasses cannot override this. Every item they produce is built from the string result of
     * compileToUnicodeString.
     */
    @Override
    public final void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromString(compiler, expression);
    }

    /**
     * Generate code to make a singleton item from the string value of an expression
     *
     * @param compiler      the compiler
     * @param expression the expression to be evaluated
     * @throws CannotCompileException if the expression cannot be compiled for any reason
     */

    protected final void compileItemFromString(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Generator ga = compiler.getCurrentGenerator();
        // When the expression may be empty, the empty path unwinds the stack and jumps to
        // returnNull, which pushes null in place of a StringValue. Both paths meet at exit with
        // exactly one reference on the stack.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo returnNull = methodInfo.newLabel("returnNull");
            LabelInfo exit = methodInfo.newLabel("exit");
            compileToPrimitive(compiler, expression, UnicodeString.class, new OnEmpty.UnwindAndJump(returnNull));
            ga.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            ga.goTo(exit);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
            methodInfo.placeLabel(exit);
        } else {
            // The cardinality excludes the empty sequence here, so no branch labels are needed. A
            // non-null UnicodeString is expected for the wrapping call.
            compileToPrimitive(compiler, expression, UnicodeString.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    /**
     * Generate code to evaluate an expression to a primitive kind of value
     *
     * @param compiler          the compiler
     * @param expression     the expression to be evaluated
     * @param requiredClass the required Java class of the result (UnicodeString or String)
     * @param onEmpty       what to do if the value is absent: default and
     *                      normal behaviour is to return null, but it is possible to return some other
     *                      form of empty sequence, for example a zero-length string.
     * @throws CannotCompileException if the expression cannot be compiled for any reason
     */

    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                   Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {

        if (requiredClass == UnicodeString.class) {
            compileToUnicodeString(compiler, expression, onEmpty);
        } else if (requiredClass == String.class) {
            compileToString(compiler, expression, onEmpty);
        }

    }

    /**
     * Generate code to make a UnicodeString object containing the string result of evaluating an expression
     *
     * @param compiler the compiler
     * @param expression  the expression to be evaluated
     * @param onEmpty  what to do if the result is empty
     * @throws CannotCompileException if the expression cannot be compiled for any reason
     */

    public void compileToUnicodeString(CompilerService compiler, Expression expression, OnEmpty onEmpty) throws CannotCompileException {
        // Subclasses that reach this method must override it. The default fails at compile time,
        // so the whole string route fails for any subclass that does not.
        throw new CannotCompileException(expression, "CompileToUnicodeString not implemented");
    }

    /**
     * Generate code to make a String object containing the string result of evaluating an expression
     *
     * @param compiler the compiler
     * @param expression  the expression to be evaluated
     * @param onEmpty  what to do if the result is empty
     * @throws CannotCompileException if the expression cannot be compiled for any reason
     */

    public void compileToString(CompilerService compiler, Expression expression, OnEmpty onEmpty) throws CannotCompileException {
        // With the return-null action and a possibly empty result, the empty path jumps past the
        // toString call and pushes null instead.
        if (onEmpty == OnEmpty.RETURN_NULL && Cardinality.allowsZero(expression.getCardinality())) {
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            LabelInfo returnNull = methodInfo.newLabel("returnNull");
            LabelInfo exit = methodInfo.newLabel("exit");
            compileToUnicodeString(compiler, expression, new OnEmpty.UnwindAndJump(returnNull));
            Generator ga = compiler.getCurrentGenerator();
            ga.invokeInstanceMethod(UnicodeString.class, "toString");
            ga.goTo(exit);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
            methodInfo.placeLabel(exit);
            return;
        }
        // The empty-string action is switched to its UnicodeString form so that the empty case
        // also leaves a UnicodeString for the toString call below. Other actions pass through
        // unchanged.
        compileToUnicodeString(compiler, expression, onEmpty == OnEmpty.RETURN_EMPTY_STRING ? OnEmpty.RETURN_EMPTY_UNICODE_STRING : onEmpty);
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeInstanceMethod(UnicodeString.class, "toString");
    }
}

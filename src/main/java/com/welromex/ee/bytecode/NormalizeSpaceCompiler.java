/*
 * Generates bytecode for fn:normalize-space, either as a string of the required class or as a
 * boolean. Both forms first call formInputString, which leaves the input string on the stack: the
 * string value of the context item when the call has no arguments, otherwise the compiled first
 * argument with an empty sequence turned into a zero-length string. The string form then calls
 * Whitespace.collapseWhitespace, while the boolean form calls Whitespace.isAllWhite and negates
 * the result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Whitespace;

/**
 * This class handles generation of bytecode for the fn:normalize-space() function
 */
public class NormalizeSpaceCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                   Class<?> requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "NormalizeSpace-str");
        formInputString(compiler, expression, requiredClass, fnc, ga, methodInfo);
        // The collapseWhitespace overload is picked by requiredClass, so it must match the String
        // or UnicodeString that formInputString left on the stack.
        ga.invokeStaticMethod(Whitespace.class, "collapseWhitespace", requiredClass);
    }

    /**
     * Leaves exactly one value of requiredClass on the operand stack; the callers rely on this
     * before they invoke the Whitespace method.
     */
    private void formInputString(CompilerService compiler, Expression expression, Class<?> requiredClass, SystemFunctionCall fnc, Generator ga, GeneratedMethodInfo methodInfo) throws CannotCompileException {
        if (fnc.getArity() == 0) {
            LabelInfo nonNull = methodInfo.newLabel("nonNull");
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
            // The item is duplicated so that one copy is consumed by the null test and the other
            // survives on the non-null path; on the null path the pop discards the leftover copy
            // before XPDY0002 is raised.
            ga.dup();
            ga.ifNonNull(nonNull.label());
            ga.pop();
            compiler.generateDynamicError("Context item for normalize-space() is absent", "XPDY0002", expression.getLocation(), false);
            methodInfo.placeLabel(nonNull);
            // The zero-argument form picks the accessor that matches requiredClass, so the String
            // and UnicodeString paths agree with what the caller will pass to Whitespace.
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(Item.class, "getStringValue");
            } else {
                ga.invokeInstanceMethod(Item.class, "getUnicodeStringValue");
            }
        } else {
            // An OnEmpty of the matching string kind makes an empty argument yield a zero-length
            // string of the right class instead of an empty result.
            compiler.compileToPrimitive(fnc.getArg(0), requiredClass,
                                        requiredClass == String.class ? OnEmpty.RETURN_EMPTY_STRING
                                                : OnEmpty.RETURN_EMPTY_UNICODE_STRING);
        }
    }

    /**
     * Compile the normalize-space() call as a boolean: true if the normalized string is non-empty,
     * that is, if the input contains any non-whitespace character
     *
     * @param compiler   The compiler service
     * @param expression Expression must be a SystemFunctionCall to normalize-space()
     * @throws CannotCompileException if the bytecode generation fails
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "NormalizeSpace-str");
        Generator ga = compiler.getCurrentGenerator();
        // The boolean form always works on a UnicodeString because isAllWhite is invoked with a
        // UnicodeString parameter.
        formInputString(compiler, expression, UnicodeString.class, (SystemFunctionCall) expression, ga, compiler.getCurrentMethod());
        ga.invokeStaticMethod(Whitespace.class, "isAllWhite", UnicodeString.class);
        // The negation turns isAllWhite into a non-empty test: for example "  a " gives isAllWhite
        // false and so true, while "   " gives isAllWhite true and so false.
        ga.not();
    }

}

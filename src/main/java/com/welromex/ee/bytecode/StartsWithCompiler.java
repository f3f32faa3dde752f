/*
 * Compiles a starts-with or ends-with call into code that leaves a boolean on the stack. With the
 * codepoint collator, both arguments become Java strings, with empty treated as "", and
 * java.lang.String does the test. Any other collator is loaded as a static constant, and its
 * SubstringMatcher method is called on UnicodeString arguments.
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
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.CollatingFunctionFixed;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.str.UnicodeString;

public class StartsWithCompiler extends ToBooleanCompiler {

    public StartsWithCompiler() {}

    @Override
    public void compileToBoolean(CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        CollatingFunctionFixed function = (CollatingFunctionFixed) fnc.getTargetFunction();
        // Any target function other than StartsWith is compiled as ends-with.
        boolean isStartsWith = function instanceof StartsWith;
        Expression arg0 = fnc.getArg(0);
        Expression arg1 = fnc.getArg(1);
        // The cast requires the collator to implement SubstringMatcher; if it does not, a
        // ClassCastException is thrown at compile time.
        SubstringMatcher stringCollator = (SubstringMatcher) function.getStringCollator();

        Generator g = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, isStartsWith ? "StartsWithCompiler" : "EndsWithCompiler");
        visitLineNumber(compiler, g, expression);

        if (stringCollator instanceof CodepointCollator) {
            LabelInfo end = methodInfo.newLabel("endContains");
            LabelInfo returnTrue = methodInfo.newLabel("returnTrue");

            // Because empty becomes "", starts-with((), "") evaluates "".startsWith("", 0), which
            // is true, and starts-with("abc", ()) is also true.
            compiler.compileToPrimitive(arg0, String.class, OnEmpty.RETURN_EMPTY_STRING);
            compiler.compileToPrimitive(arg1, String.class, OnEmpty.RETURN_EMPTY_STRING);
            if (isStartsWith) {
                // The offset 0 makes startsWith(String, int) test the prefix from the first
                // character.
                g.push(0);
                g.invokeInstanceMethod(String.class, "startsWith", String.class, int.class);
            } else {
                g.invokeInstanceMethod(String.class, "endsWith", String.class);
            }
            // Both branches reach end with exactly one boolean, true or false, on the stack.
            g.ifTrue(returnTrue);
            g.push(false);
            g.goTo(end);
            methodInfo.placeLabel(returnTrue);
            g.push(true);
            methodInfo.placeLabel(end);
        } else {
            // The collator is pushed first because it is the receiver of the startsWith or
            // endsWith call.
            allocateStatic(compiler, stringCollator);
            compiler.compileToPrimitive(arg0, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            compiler.compileToPrimitive(arg1, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            g.invokeInstanceMethod(SubstringMatcher.class, isStartsWith ? "startsWith" : "endsWith", UnicodeString.class, UnicodeString.class);
        }
    }
}

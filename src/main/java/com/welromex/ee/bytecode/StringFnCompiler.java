/*
 * Compiles a one-argument string() call into code that leaves a String, or a UnicodeString when
 * requiredClass asks for one. The argument is evaluated as an item and its string value is taken,
 * with empty handling chosen to match the requested type. Any UnsupportedOperationException raised
 * in that range is caught and reported as dynamic error FOTY0014, carrying the exception's
 * message.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.UnicodeString;

public class StringFnCompiler extends ToStringCompiler {

    public StringFnCompiler() {}

    @Override
    public void compileToPrimitive(CompilerService compiler, /*@NotNull*/ Expression expression, /*@Nullable*/ Class<?> requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Generator g = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "StringFn-str");

        LabelInfo stringReturn = methodInfo.newLabel("StringReturn");
        LabelInfo end = methodInfo.newLabel("endTryCatch");

        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo catchStart = methodInfo.newLabel("L2");
        // The protected range starts before the argument is evaluated, so an
        // UnsupportedOperationException from evaluation or from taking the string value reaches
        // the handler.
        g.visitTryCatchBlock(tryStart, tryEnd, catchStart, "java/lang/UnsupportedOperationException");
        methodInfo.placeLabel(tryStart);
        compiler.compileToItem(fnc.getArg(0));
        // The OnEmpty choice follows requiredClass, so the empty-argument result has the same type
        // the caller asked for.
        treatAsEmptyIfFirstArgumentIsEmpty(fnc.getArg(0), g, methodInfo, stringReturn, 0,
                requiredClass == UnicodeString.class ? OnEmpty.RETURN_EMPTY_UNICODE_STRING : OnEmpty.RETURN_EMPTY_STRING);

        // Any requiredClass other than UnicodeString, including null, produces a java.lang.String.
        g.invokeInstanceMethod(Item.class, requiredClass == UnicodeString.class ? "getUnicodeStringValue" : "getStringValue");
        methodInfo.placeLabel(stringReturn);
        // stringReturn sits inside the try range and before the goTo, so the empty path also skips
        // the handler.
        methodInfo.placeLabel(tryEnd);
        g.goTo(end.label());
        methodInfo.placeLabel(catchStart);
        visitAnnotation(compiler, "CatchStringFn");

        // On entry to the handler the JVM has pushed the caught exception. getMessage replaces it
        // with the message string, which the error call then takes from the stack.
        g.invokeInstanceMethod(UnsupportedOperationException.class, "getMessage");
        compiler.generateParameterizedDynamicError(MessageFromStack.getInstance(), "FOTY0014", expression.getLocation(), false);

        methodInfo.placeLabel(end);

    }
}

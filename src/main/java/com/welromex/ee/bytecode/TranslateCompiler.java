package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntToIntMap;

/**
* Compile calls to the translate() function.
**/

public class TranslateCompiler extends ToStringCompiler {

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

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                   Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {


        // The expression must be a system function call that targets Translate. Anything else
        // fails here with a ClassCastException.
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Translate fn = (Translate) fnc.getTargetFunction();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "Translate-str");

        // The empty-argument path and the normal path both end at this label. It is placed after
        // the result conversion, so an empty first argument skips translation entirely.
        LabelInfo translateReturn = methodInfo.newLabel("translateReturn");

        compiler.compileToItem(fnc.getArg(0));
        // If the first argument is empty, apply the onEmpty action and jump to the end
        treatAsEmptyIfFirstArgumentIsEmpty(fnc.getArg(0), ga, methodInfo, translateReturn, 0, onEmpty);
        // The check comes after the empty test because only a present item can be cast. The
        // Translate static methods take StringValue parameters.
        ga.checkClass(StringValue.class);

        IntToIntMap staticMap = fn.getStaticMap();
        if (staticMap != null) {
            // Replacement characters are fixed at compile time
            allocateStatic(compiler, staticMap);
            // With a static map, the second and third arguments are never evaluated at run time.
            // The stack holds only the string and the map.
            ga.invokeStaticMethod(Translate.class, "translateUsingMap", StringValue.class, IntToIntMap.class);
        } else {
            compiler.compileToItem(fnc.getArg(1));
            ga.checkClass(StringValue.class);
            compiler.compileToItem(fnc.getArg(2));
            ga.checkClass(StringValue.class);
            ga.invokeStaticMethod(Translate.class, "translate", StringValue.class, StringValue.class, StringValue.class);
        }

        // Any required class other than String gets a UnicodeString.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(StringValue.class, "getStringValue");
        } else {
            ga.invokeInstanceMethod(StringValue.class, "getUnicodeStringValue");
        }

        methodInfo.placeLabel(translateReturn);
    }

}

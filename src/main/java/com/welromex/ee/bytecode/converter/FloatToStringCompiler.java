/*
 * Generates bytecode for a cast from a float operand to a string value, at two levels.
 * compileToPrimitive compiles the base expression to a primitive float and passes it to
 * FloatValue.floatToString. That leaves a UnicodeString on the operand stack, or a
 * java.lang.String when that class is requested. compileToItem reuses compileToPrimitive and wraps
 * the text with StringValue.makeUStringValue to produce an item. When the cast's cardinality
 * allows an empty result, compileToItem supplies an unwind-and-jump handler so that the empty path
 * ends with null on the stack instead of a string item.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

public class FloatToStringCompiler extends ConverterCompiler {
    @Override
    public void compileToItem(CompilerService compilerService,
                              Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();
        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        AtomicType fromType = (AtomicType) baseExpr.getItemType();
        // allowsZero is true when the cast may produce no value; only then is the branch with its
        // own labels emitted.
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "FloatToStringConverter-Item");
        if (allowsZero) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // If the operand turns out empty, the handler sends control to returnEmpty and skips
            // the wrapping call below. The non-empty path jumps over the null push to end, so both
            // paths meet at end with exactly one reference on the stack.
            compileToPrimitive(compilerService, expression, UnicodeString.class, new OnEmpty.UnwindAndJump(returnEmpty));
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // When no empty case is possible, RETURN_NULL is passed; compileToPrimitive rejects a
            // non-UnwindAndJump handler only when allowsZero holds, so it accepts this pairing.
            compileToPrimitive(compilerService, expression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService,
                                   Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();
        Generator generator = compilerService.getCurrentGenerator();
        compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        AtomicType fromType = (AtomicType) baseExpr.getItemType();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "FloatToStringConverter-Primitive");
        // A cast that can yield empty needs a handler that jumps to a label; any other handler
        // makes code generation throw IllegalArgumentException.
        if(allowsZero && !(onEmpty instanceof OnEmpty.UnwindAndJump)){
            throw new IllegalArgumentException();
        }

        // Stack order is the float from the base expression, then the UnicodeString from
        // floatToString, then, if requested, the String from toString.
        compilerService.compileToPrimitive(baseExpr, float.class, onEmpty);
        generator.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
        // Any requiredClass other than String leaves the UnicodeString on the stack as it is.
        if (requiredClass == String.class) {
            generator.invokeInstanceMethod(UnicodeString.class, "toString");
        }
    }
}

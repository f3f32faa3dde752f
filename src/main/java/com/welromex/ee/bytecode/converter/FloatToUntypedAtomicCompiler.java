/*
 * Generates bytecode for a cast from a float operand to xs:untypedAtomic. compileToPrimitive turns
 * the operand into a primitive float and formats it with FloatValue.floatToString, converting to
 * java.lang.String only when that class is requested. compileToItem calls it with UnicodeString as
 * the required class and wraps the text with StringValue.makeUntypedAtomic. For casts that may be
 * empty, compileToItem routes the empty case to a label that pushes null, so the caller always
 * receives one reference.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

public class FloatToUntypedAtomicCompiler extends ConverterCompiler{
    @Override
    public void compileToItem(CompilerService compilerService,
                              Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        cast.getBaseExpression();
        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "FloatToUntypedAtomicConverter-Item");
        if (allowsZero) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            // compileToItem pushes nothing before calling compileToPrimitive, so the unwind stack
            // records no entries for the empty path to discard.
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();

            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compilerService, expression, UnicodeString.class, unwindAndJump);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
            // This jump skips the null push, so the non-empty path reaches end with the
            // untypedAtomic item and the empty path reaches it with null.
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compilerService, expression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService,
                                   Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        Generator generator = compilerService.getCurrentGenerator();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "FloatToUntypedAtomicConverter-Primitive");
        // Same guard that compileToItem depends on: a cast that can be empty must be given an
        // UnwindAndJump handler, or code generation fails with IllegalArgumentException.
        if(allowsZero && !(onEmpty instanceof OnEmpty.UnwindAndJump)){
            throw new IllegalArgumentException();
        }
        // The float is formatted exactly as in the string cast; only the wrapping call in
        // compileToItem tells the two apart.
        compilerService.compileToPrimitive(baseExpr, float.class, onEmpty);
        generator.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
        if (requiredClass == String.class) {
            generator.invokeInstanceMethod(UnicodeString.class, "toString");
        }
    }
}

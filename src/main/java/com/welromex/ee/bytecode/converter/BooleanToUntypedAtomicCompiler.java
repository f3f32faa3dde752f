/*
 * Compiles a cast from xs:boolean to xs:untypedAtomic. compileToPrimitive turns the operand's
 * boolean into StringConstants.TRUE or StringConstants.FALSE. compileToItem passes that string to
 * StringValue.makeUntypedAtomic. When the cast can be empty, an UnwindAndJump aimed at a
 * null-pushing label handles an empty operand, and compileToPrimitive refuses any other OnEmpty in
 * that case.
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
import net.sf.saxon.str.StringConstants;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class BooleanToUntypedAtomicCompiler extends ConverterCompiler {

    /*
     compilation of boolean to untyped atomic
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression inputExpression) throws CannotCompileException {

        final CastExpression arg = (CastExpression)inputExpression;
        final Expression from = arg.getBaseExpression();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean isNullable = Cardinality.allowsZero(arg.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler,"BooleanToUntypedAtomicConverter-Item");

        // The empty path must skip makeUntypedAtomic, so the jump target sits after the goTo and
        // pushes null, and both paths then meet at labelEnd.
        if (isNullable) {

            LabelInfo stringLabel = methodInfo.newLabel("returnEmpty");
            Stack<Class<?>> unwindStack = new Stack<>();
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(unwindStack, stringLabel);

            LabelInfo labelEnd = methodInfo.newLabel("end");

            // UnicodeString is requested, although compileToPrimitive ignores requiredType and
            // always yields a UnicodeString.
            compileToPrimitive(compiler, inputExpression, UnicodeString.class, unwindAndJump);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);

            generator.goTo(labelEnd);
            methodInfo.placeLabel(stringLabel);

            generator.pushNull();
            methodInfo.placeLabel(labelEnd);

        } else {
            // For a non-empty cast the OnEmpty is never consulted, because compileBooleanOperand
            // then uses compileToBoolean.
            compileToPrimitive(compiler, inputExpression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression inputExpression, Class<?> requiredType, OnEmpty onEmpty) throws CannotCompileException {

        final CastExpression arg = (CastExpression)inputExpression;
        final Expression from = arg.getBaseExpression();
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean isNullable = Cardinality.allowsZero(arg.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler,"BooleanToUntypedAtomicConverter-Primitive");

        // The guard runs before any code is emitted, so a rejected call leaves the generated
        // method untouched.
        if (isNullable && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compileBooleanOperand(compiler, from, isNullable, onEmpty);

        final LabelInfo trueLabel = methodInfo.newLabel("isTrue");
        final LabelInfo endLabel = methodInfo.newLabel("castEnd");

        // ifTrue pops the 0/1 value. For example, 1 jumps to load TRUE, and 0 falls through to
        // load FALSE.
        generator.ifTrue(trueLabel);

        generator.getStaticField(StringConstants.class, "FALSE", UnicodeString.class);

        generator.goTo(endLabel);

        methodInfo.placeLabel(trueLabel);

        generator.getStaticField(StringConstants.class, "TRUE", UnicodeString.class);

        generator.goTo(endLabel);

        methodInfo.placeLabel(endLabel);
    }
}

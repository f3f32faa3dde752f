/*
 * Compiles a cast from xs:boolean to xs:integer. The operand is pushed as a JVM boolean (0 or 1),
 * widened to long, and boxed with Int64Value.makeIntegerValue, so true becomes 1 and false becomes
 * 0. When the cast can be empty, compileToPrimitive receives an UnwindAndJump whose target pushes
 * null in place of an integer. compileToPrimitive accepts a nullable cast only with that kind of
 * OnEmpty.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class BooleanToIntegerCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression inputExpression) throws CannotCompileException {

        CastExpression cast = (CastExpression)inputExpression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean isNullable = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler,"BooleanToIntegerConverter-Item");

        if (isNullable) {
            // Need to handle the null case
            LabelInfo emptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo labelEnd = methodInfo.newLabel("end");
            // An empty operand jumps to emptyLabel, skipping the widening and boxing, and that
            // label pushes null as the result.
            compileToPrimitive(compiler, inputExpression, boolean.class, new OnEmpty.UnwindAndJump(new Stack(), emptyLabel));
            // A JVM boolean is an int, but makeIntegerValue takes a long. For example, true gives
            // 1, then 1L, then the integer 1.
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            generator.goTo(labelEnd);
            methodInfo.placeLabel(emptyLabel);
            generator.pushNull();
            methodInfo.placeLabel(labelEnd);

        } else {
            // For a non-empty cast, compileBooleanOperand calls compileToBoolean and never uses
            // the OnEmpty passed here.
            compileToPrimitive(compiler, inputExpression, boolean.class, OnEmpty.RETURN_NULL);
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression inputExpression, Class<?> requiredType, OnEmpty onEmpty) throws CannotCompileException {

        final CastExpression arg = (CastExpression)inputExpression;
        final Expression from = arg.getBaseExpression();
        boolean isNullable = Cardinality.allowsZero(arg.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler,"BooleanToIntegerConverter-Primitive");

        // A nullable cast with any OnEmpty other than UnwindAndJump is rejected at compile time.
        // requiredType is ignored, and a boolean is always pushed.
        if (!isNullable || (onEmpty instanceof OnEmpty.UnwindAndJump)) {
            compileBooleanOperand(compiler, from, isNullable, onEmpty);
        } else {
            throw new IllegalArgumentException();
        }
    }

}

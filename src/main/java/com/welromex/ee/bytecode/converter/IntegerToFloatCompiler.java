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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;

/**
 * Generates bytecode that converts an integer operand to a FloatValue item or to a primitive
 * float. compileToItem pushes a new, uninitialized FloatValue and a copy, lets compileToPrimitive
 * put a float on top, and calls the FloatValue(float) constructor. compileToPrimitive narrows
 * either a primitive long or, for operands outside long range, the double from
 * IntegerValue.getDoubleValue. For casts that may be empty, an unwind stack lists the two pending
 * FloatValue references so that the empty path can discard them and end with null.
 */
public class IntegerToFloatCompiler extends ConverterCompiler {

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
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToFloatConverter-Item");

        // The reference and its copy must be on the stack before the float operand, because the
        // constructor call takes them beneath its float argument.
        generator.newInstance(Type.getType(FloatValue.class));
        generator.dup();

        if (allowsZero) {
            String emptyLabelName = "returnEmpty";
            LabelInfo returnEmpty = methodInfo.newLabel(emptyLabelName);
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();
            // One entry for each reference pushed by newInstance and dup, for the empty handler to
            // drop before it jumps to returnEmpty.
            unwindStack.push(FloatValue.class);
            unwindStack.push(FloatValue.class);

            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
            LabelInfo end = methodInfo.newLabel("end");
            // compileToPrimitive leaves a float on top of the two FloatValue references, which
            // matches the constructor's single float parameter.
            compileToPrimitive(compilerService, expression, long.class, unwindAndJump);
            generator.invokeConstructor(FloatValue.class, float.class);
            // The constructor has consumed both references, so their two entries are removed to
            // keep the record in step with the operand stack.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compilerService, expression, long.class, OnEmpty.RETURN_NULL);
            generator.invokeConstructor(FloatValue.class, float.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService,
                                   Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();
        Generator generator = compilerService.getCurrentGenerator();
        compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        AtomicType fromType = (AtomicType) baseExpr.getItemType();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToFloatConverter-Primitive");
        if(allowsZero && !(onEmpty instanceof OnEmpty.UnwindAndJump)){
            throw new IllegalArgumentException();
        }
        // For operands that fit in a long, the long is converted straight to float, which keeps 24
        // significant bits. For example, 16777217 becomes 16777216.0f.
        if(compilerService.isInRangeForLong(baseExpr)){
            compilerService.compileToPrimitive(baseExpr, long.class, onEmpty);
            generator.cast(Type.LONG_TYPE, Type.FLOAT_TYPE);
        } else {
            // Outside long range, the IntegerValue item is loaded with the same empty handling and
            // passes through double before it is narrowed.
            compileOperandItem(compilerService, baseExpr, allowsZero, onEmpty, IntegerValue.class);
            generator.invokeInstanceMethod(IntegerValue.class,"getDoubleValue");
            // Narrowing from double can round a second time. A magnitude above Float.MAX_VALUE,
            // about 3.4e38, becomes Infinity; for example, 10^39 ends up as
            // Float.POSITIVE_INFINITY.
            generator.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
        }
    }
}

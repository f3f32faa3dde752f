/*
 * Generates bytecode that converts an integer operand to a DoubleValue item or to a primitive
 * double. compileToItem first pushes a new, uninitialized DoubleValue and a copy of it, then calls
 * compileToPrimitive to put the double on top, and finally runs the DoubleValue(double)
 * constructor. compileToPrimitive chooses between two paths. One compiles the operand as a long
 * and widens it. The other loads an IntegerValue item and calls getDoubleValue. When the cast may
 * be empty, the unwind stack records the two pending references so that the empty path can drop
 * them before pushing null.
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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.IntegerValue;

public class IntegerToDoubleCompiler extends ConverterCompiler{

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
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToDoubleConverter-Item");

        // The new and dup must come before the operand, so that the constructor call finds the
        // reference, its copy and the double in that order; the constructor consumes one copy and
        // the other remains as the result.
        generator.newInstance(Type.getType(DoubleValue.class));
        generator.dup();

        if (allowsZero) {
            String emptyLabelName = "returnEmpty";
            LabelInfo returnEmpty = methodInfo.newLabel(emptyLabelName);
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();
            // The two entries stand for the two references pushed by newInstance and dup; the
            // empty handler uses them to drop those references before jumping to returnEmpty.
            unwindStack.push(DoubleValue.class);
            unwindStack.push(DoubleValue.class);

            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compilerService, expression, double.class, unwindAndJump);
            generator.invokeConstructor(DoubleValue.class, double.class);
            // After the constructor has consumed both references, the two entries are popped so
            // the recorded stack matches the operand stack again.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // Without an empty case no handler jump happens, so the constructor always consumes
            // the new/dup pair pushed above.
            compileToPrimitive(compilerService, expression, double.class, OnEmpty.RETURN_NULL);
            generator.invokeConstructor(DoubleValue.class, double.class);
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
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToDoubleConverter-Primitive");
        if(allowsZero && !(onEmpty instanceof OnEmpty.UnwindAndJump)){
            throw new IllegalArgumentException();
        }
        // When the operand fits in a long, it is compiled as a primitive long and widened to
        // double. Above 2^53 this may round, e.g. 9007199254740993 becomes 9007199254740992.0.
        if(compilerService.isInRangeForLong(baseExpr)){
            compilerService.compileToPrimitive(baseExpr, long.class, onEmpty);
            generator.cast(Type.LONG_TYPE, Type.DOUBLE_TYPE);
        } else {
            // Otherwise, e.g. for 9223372036854775808, which exceeds Long.MAX_VALUE, the operand
            // is loaded as an IntegerValue item with the same empty handling and converted by its
            // getDoubleValue method.
            compileOperandItem(compilerService, baseExpr, allowsZero, onEmpty, IntegerValue.class);
            generator.invokeInstanceMethod(IntegerValue.class,"getDoubleValue");
        }
    }
}

/*
 * Emits bytecode that narrows an XPath double to a float, either as a raw float on the operand
 * stack or wrapped in a new FloatValue item. compileToItem pushes an uninitialized FloatValue and
 * its duplicate, has compileToPrimitive push the float, and then calls the FloatValue(float)
 * constructor. compileToPrimitive compiles the base expression as a double and emits a
 * double-to-float cast. When the cast's cardinality allows an empty result, the empty path jumps
 * to a label that leaves null in place of an item.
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
import net.sf.saxon.value.FloatValue;

public class DoubleToFloatCompiler extends ConverterCompiler
{
    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        Expression arg = ce.getBaseExpression();
        ce.getTargetType();
        ce.getConverter();

        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceItemType = (AtomicType)arg.getItemType();

        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToFloatConverter-Item");


        gen.newInstance(Type.getType(FloatValue.class));
        gen.dup();

        if(allowsEmpty)
        {
            // push null when we would return EmptySequence.
            LabelInfo returnNull = methodInfo.newLabel("returnEmpty");
            // The stack records the two FloatValue references pushed by newInstance and dup. The
            // UnwindAndJump given to the argument code therefore knows what sits beneath the value
            // when it jumps to returnNull.
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();
            unwindStack.push(FloatValue.class);
            unwindStack.push(FloatValue.class);

            OnEmpty.UnwindAndJump onEmpty = new OnEmpty.UnwindAndJump(unwindStack, returnNull);

            LabelInfo end = methodInfo.newLabel("end");

            compileToPrimitive(compiler, expr, float.class, onEmpty);
            gen.invokeConstructor(FloatValue.class, float.class);

            // The constructor call has consumed both references, so they are removed from the
            // record to keep it matching the operand stack.
            onEmpty.getUnwindStack().pop();
            onEmpty.getUnwindStack().pop();

            gen.goTo(end);

            methodInfo.placeLabel(returnNull);
            // Only the empty jump reaches here, so null stands for the empty sequence in place of
            // a FloatValue.
            gen.pushNull();

            methodInfo.placeLabel(end);
        }
        else
        {
            compileToPrimitive(compiler, expr, float.class, OnEmpty.RETURN_NULL);
            gen.invokeConstructor(FloatValue.class, float.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class primitiveClass, OnEmpty onEmpty) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        Expression arg = ce.getBaseExpression();
        ce.getTargetType();
        ce.getConverter();

        Generator gen = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceItemType = (AtomicType)arg.getItemType();

        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToFloatConverter-Primitive");

        // Precondition: when the argument may be empty, the caller must supply an UnwindAndJump.
        // Any other OnEmpty makes this throw during code generation.
        if(allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(arg, double.class, onEmpty);
        // Java narrowing applies here: a double out of float range, such as 1.0E40, becomes float
        // Infinity, and 0.1 is rounded to the nearest float.
        gen.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
    }
}

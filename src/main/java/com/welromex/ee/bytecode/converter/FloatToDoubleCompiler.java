/*
 * Emits bytecode that widens an XPath float to a double, either as a raw double on the operand
 * stack or wrapped in a new DoubleValue. compileToItem pushes an uninitialized DoubleValue and its
 * duplicate, has compileToPrimitive push the double, and then calls the DoubleValue(double)
 * constructor. compileToPrimitive compiles the base expression as a float and emits a
 * float-to-double cast. When cardinality allows an empty argument, the empty path jumps to a label
 * that leaves null instead of an item.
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

public class FloatToDoubleCompiler extends ConverterCompiler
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

        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Item");


        gen.newInstance(DoubleValue.class);
        gen.dup();

        if(allowsEmpty)
        {
            // push null when we would return EmptySequence.
            LabelInfo returnNull = methodInfo.newLabel("returnEmpty");
            // Records the two DoubleValue references left by newInstance and dup. The
            // UnwindAndJump therefore knows what lies beneath the value when it jumps to
            // returnNull.
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();
            unwindStack.push(DoubleValue.class);
            unwindStack.push(DoubleValue.class);

            OnEmpty.UnwindAndJump onEmpty = new OnEmpty.UnwindAndJump(unwindStack, returnNull);

            LabelInfo end = methodInfo.newLabel("end");

            // compileToPrimitive here does not read its class argument. It ends with a
            // float-to-double cast, so the stack holds the double that the DoubleValue(double)
            // constructor takes.
            compileToPrimitive(compiler, expr, float.class, onEmpty);
            gen.invokeConstructor(DoubleValue.class, double.class);

            // The constructor has consumed both references, so they are dropped from the record,
            // which again matches the operand stack.
            onEmpty.getUnwindStack().pop();
            onEmpty.getUnwindStack().pop();

            gen.goTo(end);

            methodInfo.placeLabel(returnNull);
            gen.pushNull();

            methodInfo.placeLabel(end);
        }
        else
        {
            compileToPrimitive(compiler, expr, float.class, OnEmpty.RETURN_NULL);
            gen.invokeConstructor(DoubleValue.class, double.class);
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

        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Primitive");

        // Precondition: an argument that may be empty needs an UnwindAndJump, and any other
        // OnEmpty throws during code generation.
        if(allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(arg, float.class, onEmpty);
        // Widening is exact: 0.1f becomes 0.10000000149011612, the float's exact value, not 0.1.
        gen.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
    }
}

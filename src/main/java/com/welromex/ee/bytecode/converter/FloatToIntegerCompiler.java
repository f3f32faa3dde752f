/*
 * Emits bytecode that converts an XPath float into an integer. Both methods compile the base
 * expression as a float and widen it to double, so the integer conversion starts from the same
 * number. compileToItem then calls IntegerValue.fromDouble and asAtomic. This leaves an integer
 * item, or null when the argument is empty and cardinality allows that. compileToPrimitive calls
 * Callback.doubleToIntegerOrError instead.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

public class FloatToIntegerCompiler extends ConverterCompiler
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

        ExpressionCompiler.visitAnnotation(compiler, "FloatToIntegerConverter-Item");


        if(allowsEmpty)
        {
            // push null when we would return EmptySequence.
            LabelInfo returnNull = methodInfo.newLabel("returnEmpty");

            // No values are pushed before the argument code, so an UnwindAndJump without an unwind
            // stack is enough to reach returnNull.
            OnEmpty onEmpty = new OnEmpty.UnwindAndJump(returnNull);

            LabelInfo end = methodInfo.newLabel("end");

            compiler.compileToPrimitive(arg, float.class, onEmpty);
            // The float-to-double widening is exact, so fromDouble sees the same value; for
            // example, 3.5f becomes 3.5.
            gen.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            gen.invokeStaticMethod(IntegerValue.class, "fromDouble", double.class);
            // asAtomic returns the converted value, or raises the failure that fromDouble
            // reported, as for NaN.
            gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");

            gen.goTo(end);

            methodInfo.placeLabel(returnNull);
            gen.pushNull();

            methodInfo.placeLabel(end);
        }
        else
        {
            // Cardinality excludes empty here, so no returnEmpty label is created and RETURN_NULL
            // is passed on.
            compiler.compileToPrimitive(arg, float.class, OnEmpty.RETURN_NULL);
            gen.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            gen.invokeStaticMethod(IntegerValue.class, "fromDouble", double.class);
            gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class<?> primitiveClass, OnEmpty onEmpty) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        Expression arg = ce.getBaseExpression();

        Generator gen = compiler.getCurrentGenerator();
        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToIntegerConverter-Primitive");

        // Callers must supply an UnwindAndJump whenever the argument may be empty, and any other
        // OnEmpty throws during code generation.
        if(allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(arg, float.class, onEmpty);
        gen.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        gen.invokeStaticMethod(Callback.class, "doubleToIntegerOrError", double.class);
    }
}

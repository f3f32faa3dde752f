/*
 * Emits bytecode that turns an XPath double into an untypedAtomic value holding its string form.
 * compileToPrimitive compiles the base expression as a double and formats it with
 * DoubleValue.doubleToString. If java.lang.String is requested, it converts the UnicodeString with
 * toString. compileToItem requests a UnicodeString from it and wraps the result with
 * StringValue.makeUntypedAtomic. It pushes null instead when the argument may be empty and turns
 * out to be so.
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
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;

public class DoubleToUntypedAtomicCompiler extends ConverterCompiler
{
    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        ce.getBaseExpression();

        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Item");


        if(allowsEmpty)
        {
            // push null when we would return EmptySequence.
            LabelInfo returnNull = methodInfo.newLabel("returnEmpty");
            // The stack is empty because no values are pushed before the argument code, so the
            // empty path has nothing to unwind before reaching returnNull.
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();

            OnEmpty.UnwindAndJump onEmpty = new OnEmpty.UnwindAndJump(unwindStack, returnNull);

            LabelInfo end = methodInfo.newLabel("end");

            compileToPrimitive(compiler, expr, UnicodeString.class, onEmpty);
            gen.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);

            gen.goTo(end);

            methodInfo.placeLabel(returnNull);
            gen.pushNull();

            methodInfo.placeLabel(end);
        }
        else
        {
            // With empty ruled out by cardinality, RETURN_NULL passes the precondition check in
            // compileToPrimitive.
            compileToPrimitive(compiler, expr, UnicodeString.class, OnEmpty.RETURN_NULL);
            gen.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class<?> primitiveClass, OnEmpty onEmpty) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        Expression arg = ce.getBaseExpression();

        Generator gen = compiler.getCurrentGenerator();
        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Primitive");

        // Callers must pass an UnwindAndJump whenever the argument may be empty; unlike the
        // double-to-string converter, there is no item-based fallback here.
        if(allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(arg, double.class, onEmpty);
        gen.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);

        // For example, compileToItem passes UnicodeString.class, so no toString is emitted and
        // makeUntypedAtomic receives the UnicodeString directly.
        if(primitiveClass == String.class)
        {
            gen.invokeInstanceMethod(UnicodeString.class, "toString");
        }
    }
}

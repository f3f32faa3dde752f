/*
 * Emits bytecode that turns an XPath double into its string form, leaving a UnicodeString, a
 * java.lang.String or a StringValue item on the operand stack. compileToItem asks this class's
 * compileToPrimitive for a UnicodeString and wraps it with StringValue.makeUStringValue. It uses a
 * returnEmpty label that leaves null when the argument may be empty. compileToPrimitive has two
 * routes. With an UnwindAndJump, or when empty is impossible, it compiles the argument as a double
 * and formats it with DoubleValue.doubleToString. Otherwise it compiles the argument as an item
 * and tests it for null itself.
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
import net.sf.saxon.om.Item;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;

public class DoubleToStringCompiler extends ConverterCompiler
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

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Item");


        if(allowsEmpty)
        {
            LabelInfo returnNull = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");

            // A fresh UnwindAndJump with no unwind stack suffices because nothing is pushed before
            // the argument code runs. It also steers compileToPrimitive onto its double route.
            compileToPrimitive(compiler, expr, UnicodeString.class, new OnEmpty.UnwindAndJump(returnNull));
            gen.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            gen.goTo(end);

            methodInfo.placeLabel(returnNull);
            gen.pushNull();

            methodInfo.placeLabel(end);
        }
        else
        {
            compileToPrimitive(compiler, expr, UnicodeString.class, OnEmpty.RETURN_NULL);
            gen.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class<?> primitiveClass, OnEmpty onEmpty) throws CannotCompileException
    {
        CastExpression ce = (CastExpression)expr;
        Expression arg = ce.getBaseExpression();
        ce.getConverter();

        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean allowsEmpty = Cardinality.allowsZero(ce.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Primitive");

        if(allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        {
            // the onEmpty isn't unwind and jump: test the item for null and handle the empty case here
            LabelInfo exit = methodInfo.newLabel("exit_DoubleToStringPrim");
            LabelInfo nonEmpty = methodInfo.newLabel("nonEmpty_DoubleToStringPrim");


            compiler.compileToItem(arg);
            // The null test consumes one copy. The other stays on the stack to be converted on the
            // non-empty path, or is still there, as null, when the empty handling below is
            // emitted.
            gen.dup();
            gen.ifNonNull(nonEmpty.label());

            // Only the null path reaches this call; a non-null item is converted below.
            ExpressionCompiler.handleEmptyStringResult(onEmpty, gen, methodInfo, exit);
            gen.goTo(exit.label());

            methodInfo.placeLabel(nonEmpty);
            // Here the item supplies its own string value, rather than going through
            // doubleToString.
            gen.invokeInstanceMethod(Item.class, "getUnicodeStringValue");
            // For example, a caller asking for String.class gets an extra UnicodeString.toString
            // call. One asking for UnicodeString.class, as compileToItem does, gets the
            // UnicodeString as is.
            if(primitiveClass == String.class)
            {
                gen.invokeInstanceMethod(UnicodeString.class, "toString");
            }

            // Both paths meet at exit, so the JVM verifier requires the stack left by the empty
            // handling to match the non-empty result.
            methodInfo.placeLabel(exit);
        }
        else
        {
            compiler.compileToPrimitive(arg, double.class, onEmpty);
            gen.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);

            if(primitiveClass == String.class)
            {
                gen.invokeInstanceMethod(UnicodeString.class, "toString");
            }
        }

    }
}

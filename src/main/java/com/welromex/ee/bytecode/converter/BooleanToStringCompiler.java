/*
 * Compiles a cast from xs:boolean to xs:string. compileToPrimitive pushes the operand's boolean
 * and branches to load either StringConstants.TRUE or StringConstants.FALSE as a UnicodeString.
 * compileToItem wraps that string in a StringValue. When the cast can be empty, an UnwindAndJump
 * sends an empty operand to a label that pushes null instead.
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
import net.sf.saxon.str.StringConstants;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compiles a cast of a boolean value to a string.
 */
public class BooleanToStringCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression inputExpression) throws CannotCompileException {
        CastExpression cast = (CastExpression)inputExpression;
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        final boolean isNullable = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToStringConverter-Item");

        if (isNullable) {
            LabelInfo emptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo labelEnd = methodInfo.newLabel("end");
            // An empty operand jumps straight to emptyLabel, bypassing makeUStringValue, and that
            // label pushes null as the item result.
            compileToPrimitive(compiler, inputExpression, UnicodeString.class, new OnEmpty.UnwindAndJump(emptyLabel));
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            generator.goTo(labelEnd);
            methodInfo.placeLabel(emptyLabel);
            generator.pushNull();
            methodInfo.placeLabel(labelEnd);

        } else {
            compileToPrimitive(compiler, inputExpression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    /**
     *
     * @param inputExpression the expression whose code we have to generate
     * @throws CannotCompileException
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression inputExpression, final Class<?> requiredType, OnEmpty onEmpty) throws CannotCompileException {

        CastExpression arg = (CastExpression)inputExpression;
        final Expression from = arg.getBaseExpression();
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean isNullable = Cardinality.allowsZero(arg.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToStringConverter-Primitive");
        // A nullable cast needs an UnwindAndJump, or an IllegalArgumentException is thrown at
        // compile time. requiredType is not consulted; the result is always a UnicodeString.
        if (!isNullable || (onEmpty instanceof OnEmpty.UnwindAndJump)) {
            compileBooleanOperand(compiler, from, isNullable, onEmpty);

            final LabelInfo trueLabel = methodInfo.newLabel("isTrue");
            final LabelInfo endLabel = methodInfo.newLabel("castEnd");

            // ifTrue consumes the boolean int. A non-zero value jumps to the TRUE load, while 0
            // falls through to FALSE. Both paths meet at endLabel with one UnicodeString on the
            // stack.
            generator.ifTrue(trueLabel);

            generator.getStaticField(StringConstants.class, "FALSE", UnicodeString.class);

            generator.goTo(endLabel);

            methodInfo.placeLabel(trueLabel);

            generator.getStaticField(StringConstants.class, "TRUE", UnicodeString.class);

            methodInfo.placeLabel(endLabel);
        } else {
            throw new IllegalArgumentException();
        }
    }
}

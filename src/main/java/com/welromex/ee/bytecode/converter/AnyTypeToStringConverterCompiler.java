/*
 * Compiles a cast to a string from an operand that is fetched as an item and treated as an
 * AtomicValue, whose string value is read directly. compileToItem reuses compileToPrimitive and
 * then wraps the resulting UnicodeString in a StringValue. When the cast can be empty,
 * compileToPrimitive replaces a null operand with whatever the supplied OnEmpty generates.
 * compileToItem tests the result for null, so an empty input stays null rather than being wrapped.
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
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class AnyTypeToStringConverterCompiler extends ConverterCompiler {

    /*
        Fast version of conversion to string

        Overrides the supplied compileToItem for items, forcing it to do primitive followed by create

    */

    @Override
    public void compileToItem(CompilerService compiler, Expression inputExpression) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();

        ExpressionCompiler.visitAnnotation(compiler,"AnyTypeToStringConverter-Item");

        // The null test below relies on the empty case leaving a null reference on the stack.
        compileToPrimitive(compiler, inputExpression, UnicodeString.class, OnEmpty.RETURN_NULL);

        if (Cardinality.allowsZero(inputExpression.getCardinality())) {
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            LabelInfo endLabel = methodInfo.newLabel("endAnyTypeToItem");
            // The duplicate is consumed by the test; on null the original null remains as the
            // empty result, otherwise makeUStringValue replaces the UnicodeString with a
            // StringValue.
            generator.dup();
            generator.ifNull(endLabel.label());
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            methodInfo.placeLabel(endLabel);
        } else {
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression inputExpression, final Class<?> requiredType, OnEmpty onEmpty) throws CannotCompileException {

        final CastExpression cast = (CastExpression)inputExpression;
        final Expression from = cast.getBaseExpression();
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Emptiness is judged from the cast's cardinality, not the operand's, and it decides
        // whether any null test is emitted.
        final boolean isNullable = Cardinality.allowsZero(cast.getCardinality());

        compiler.compileToItem(from);

        // ASSERT : we have AtomicValue on the stack IF from is atomizable...

        ExpressionCompiler.visitAnnotation(compiler,"AnyTypeToStringConverter-Primitive");

        if (isNullable) {
            final LabelInfo endLabel = methodInfo.newLabel("endAnyTypeToStr");
            final LabelInfo notEmptyLabel = methodInfo.newLabel("notNull");

            // The test consumes a copy; on the null branch the original is popped before onEmpty
            // pushes its own value, so both branches reach the end label with exactly one value.
            generator.dup();
            generator.ifNonNull(notEmptyLabel.label());

            generator.pop();

            onEmpty.generate(generator);

            generator.goTo(endLabel);

            methodInfo.placeLabel(notEmptyLabel);

            generateNonNullCode(requiredType, generator);

            methodInfo.placeLabel(endLabel);

        } else {
            generateNonNullCode(requiredType, generator);
        }
    }

    /**
     * The checkcast lets the verifier accept the AtomicValue call. Passing String.class selects
     * getStringValue; any other class, such as the UnicodeString.class that compileToItem passes,
     * selects getUnicodeStringValue.
     */
    private void generateNonNullCode(Class<?> requiredType, Generator generator) {

        generator.checkClass(AtomicValue.class);
        generator.invokeInstanceMethod(AtomicValue.class, requiredType == String.class ? "getStringValue" : "getUnicodeStringValue");

    }
}

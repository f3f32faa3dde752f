/*
 * Generates bytecode for a cast from an integer operand to xs:string. compileToPrimitive yields
 * text either as java.lang.String or as UnicodeString. For operands in long range it uses
 * Long.toString, wrapped with BMPString.of when a UnicodeString is requested. For other operands
 * it evaluates an item, branches away on a null item, and asks the IntegerValue for its string
 * form. compileToItem wraps the UnicodeString with StringValue.makeUStringValue and sends the
 * empty case to a label that pushes null.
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
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class IntegerToStringCompiler extends ConverterCompiler {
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
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToStringConverter-Item");
        if (allowsZero) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // The handler gets only the label and no unwind entries, because nothing is pushed
            // before the operand is compiled.
            compileToPrimitive(compilerService, expression, UnicodeString.class, new OnEmpty.UnwindAndJump(returnEmpty));
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // With no empty case possible, the text from compileToPrimitive is always wrapped
            // directly.
            compileToPrimitive(compilerService, expression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService,
                                   Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToStringConverter-Primitive");
        // Both labels are created on every call. end is placed at the very end of
        // compileToPrimitive and is the jump target handed to the empty-result handler on the item
        // path.
        LabelInfo end = methodInfo.newLabel("end");
        LabelInfo notNull = methodInfo.newLabel("notNullIntToStr");
        if(compilerService.isInRangeForLong(baseExpr)){
            compilerService.compileToPrimitive(baseExpr, long.class, onEmpty);
            // Long.toString gives the decimal form, e.g. -42 becomes "-42". Digits and the minus
            // sign all lie in the Basic Multilingual Plane, so BMPString.of can wrap them when a
            // UnicodeString is requested.
            generator.invokeStaticMethod(Long.class, "toString", long.class);
            if (requiredClass == UnicodeString.class) {
                generator.invokeStaticMethod(BMPString.class, "of", String.class);
            }
        } else {
            // Outside long range the operand is compiled as an item, which is null when the
            // operand is empty.
            compilerService.compileToItem(baseExpr);
            if(allowsZero){
                // dup keeps a second copy of the item because ifNonNull consumes the value it
                // tests; a non-null item jumps to notNull with the original still on the stack.
                generator.dup();
                generator.ifNonNull(notNull.label());
                // This is reached only when the item is null, i.e. the operand was empty;
                // handleEmptyStringResult applies onEmpty and may use end as its jump target.
                ExpressionCompiler.handleEmptyStringResult(onEmpty, generator, methodInfo, end);
                methodInfo.placeLabel(notNull);
            }
            // The checkcast lets the IntegerValue instance methods below be invoked on the item.
            generator.checkClass(IntegerValue.class);
            if (requiredClass == String.class) {
                generator.invokeInstanceMethod(IntegerValue.class, "getStringValue");
            } else {
                // Any requiredClass other than String yields the UnicodeString form.
                generator.invokeInstanceMethod(IntegerValue.class, "getUnicodeStringValue");
            }
        }
        methodInfo.placeLabel(end);
    }
}

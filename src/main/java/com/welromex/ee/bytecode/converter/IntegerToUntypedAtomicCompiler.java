/*
 * Generates bytecode for a cast from an integer operand to xs:untypedAtomic. compileToPrimitive
 * produces decimal text. For operands in long range it uses Long.toString, wrapped with
 * BMPString.of when a UnicodeString is requested. For other operands it loads an IntegerValue item
 * and reads its string form. compileToItem always requests a UnicodeString and wraps it with
 * StringValue.makeUntypedAtomic. A cast that may be empty must be given an UnwindAndJump handler,
 * which compileToItem supplies so that the empty path ends at a label that pushes null.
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
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class IntegerToUntypedAtomicCompiler extends ConverterCompiler {
    @Override
    public void compileToItem(CompilerService compilerService,
                              Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();

        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();

        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToUntypedAtomicConverter-Item");
        if (allowsZero) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            // The unwind stack starts empty because compileToItem pushes nothing before the
            // operand, so the empty path has no references to discard.
            Stack<Class<?>> unwindStack = new Stack<Class<?>>();

            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compilerService, expression, UnicodeString.class, unwindAndJump);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
            // This jump skips the null push, so both paths meet at end with exactly one reference
            // on the stack.
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compilerService, expression, UnicodeString.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService,
                                   Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression baseExpr = cast.getBaseExpression();
        Generator generator = compilerService.getCurrentGenerator();
        boolean allowsZero = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToUntypedAtomicConverter-Primitive");
        // An empty-capable cast with any handler other than UnwindAndJump fails code generation
        // here with IllegalArgumentException.
        if(allowsZero && !(onEmpty instanceof OnEmpty.UnwindAndJump)){
            throw new IllegalArgumentException();
        }
        // Long-range operands become decimal text directly, e.g. 12345 becomes "12345", and the
        // text is wrapped as a BMPString only when a UnicodeString is requested.
        if(compilerService.isInRangeForLong(baseExpr)){
            compilerService.compileToPrimitive(baseExpr, long.class, onEmpty);
            generator.invokeStaticMethod(Long.class, "toString", long.class);
            if (requiredClass == UnicodeString.class) {
                generator.invokeStaticMethod(BMPString.class, "of", String.class);
            }
        } else {
            // Beyond long range, e.g. for 9223372036854775808, compileOperandItem loads the
            // IntegerValue with empty handling through onEmpty. requiredClass then selects the
            // string form: java.lang.String for String and UnicodeString for any other class.
            compileOperandItem(compilerService, baseExpr, allowsZero, onEmpty, IntegerValue.class);
            if (requiredClass == String.class) {
                generator.invokeInstanceMethod(IntegerValue.class, "getStringValue");
            } else {
                generator.invokeInstanceMethod(IntegerValue.class, "getUnicodeStringValue");
            }
        }
    }
}

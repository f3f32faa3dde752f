/*
 * Compiles a comparison of a string operand against a constant string into code that leaves a JVM
 * boolean. The operand and the constant are compared with the codepoint collator, and the
 * comparison operator is turned into a jump on the sign of the result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.CompareToConstant;
import net.sf.saxon.expr.CompareToStringConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;

/**
 * Can compile expression tree nodes of class net.sf.saxon.expr.CompareToStringConstant
 */

public class CompareToStringConstantCompiler extends ToBooleanCompiler {

    /**
     * Evaluate as a boolean value.
     *
     * @param compiler   the compilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression exp = ((CompareToConstant) expression).getBaseExpression();
        int operator = ((CompareToConstant) expression).getComparisonOperator();
        UnicodeString comparand = ((CompareToStringConstant) expression).getComparand();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CompareToStringCompiler");
        visitLineNumber(compiler, ga, expression);
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endCmpToString");
        // The collator goes onto the stack first because it is the receiver of compareStrings,
        // below both string arguments.
        ga.invokeStaticMethod(CodepointCollator.class, "getInstance");
        compiler.compileToItem(exp);
        // The operand item must be a StringValue at run time; otherwise the checkcast throws
        // ClassCastException.
        ga.checkClass(StringValue.class);
        ga.invokeInstanceMethod(StringValue.class, "getUnicodeStringValue");
        allocateStatic(compiler, comparand);
        ga.invokeInstanceMethod(CodepointCollator.class, "compareStrings",
                UnicodeString.class, UnicodeString.class);
        // compareStrings yields a negative, zero or positive int. The translated opcode tests that
        // int against zero and jumps to returnTrue when the comparison holds, for example operand
        // "abc" against constant "abd" gives a negative result.
        ga.ifZCmp(ValueComparisonCompiler.translateOperator(operator), returnTrue.label());
        methodInfo.placeLabel(returnFalse);
        // Reached by falling through when the jump was not taken, meaning the comparison failed.
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        methodInfo.placeLabel(end);

    }
}

/*
 * Generates bytecode that evaluates contains() to a boolean on the operand stack. At compile time
 * it chooses between String.indexOf, used for the codepoint collation, and the collation's own
 * substring matcher, used for any other collation.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.str.UnicodeString;

public class ContainsCompiler extends ToBooleanCompiler {


    /**
     * Generate bytecode to evaluate an expression to a boolean
     *
     * @param compiler Used for compilation of subexpressions.
     * @param expr       the expression to be evaluated
     * @throws com.welromex.ee.bytecode.util.CannotCompileException
     *          if compilation of this expression fails
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expr) throws CannotCompileException {

        Expression arg0 = ((SystemFunctionCall) expr).getArg(0);
        Expression arg1 = ((SystemFunctionCall) expr).getArg(1);
        Contains contains = (Contains) ((SystemFunctionCall) expr).getTargetFunction();
        SubstringMatcher collator = (SubstringMatcher)contains.getStringCollator();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo meth = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ContainsCompiler");
        visitLineNumber(compiler, gen, expr);

        if (collator instanceof CodepointCollator) {
            LabelInfo endCont = meth.newLabel("endContains");
            LabelInfo returnTrue = meth.newLabel("returnTrue");

            // Both arguments become Strings, with the empty sequence read as the empty string, so
            // contains("abc", ()) is true.
            compiler.compileToPrimitive(arg0, String.class, OnEmpty.RETURN_EMPTY_STRING);

            compiler.compileToPrimitive(arg1, String.class, OnEmpty.RETURN_EMPTY_STRING);

            // indexOf from position 0 is non-negative exactly when the second string occurs in the
            // first. For "abc" and "bc" it returns 1, giving true; for "abc" and "d" it returns
            // -1, giving false.
            gen.push(0);
            gen.invokeInstanceMethod(String.class, "indexOf", String.class, int.class);
            gen.ifZCmp(Opcodes.IFGE, returnTrue.label());
            gen.push(false);
            gen.goTo(endCont);
            meth.placeLabel(returnTrue);
            gen.push(true);
            meth.placeLabel(endCont);

        } else {
            // The collator is pushed first as the receiver, then both arguments as UnicodeStrings
            // with empty read as empty. contains then decides the result by the collation's
            // matching rules.
            allocateStatic(compiler, collator);
            compiler.compileToPrimitive(arg0, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            compiler.compileToPrimitive(arg1, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            gen.invokeInstanceMethod(SubstringMatcher.class, "contains", UnicodeString.class, UnicodeString.class);
        }
    }

}

/*
 * Generates bytecode that leaves the string-length() result on the operand stack as a primitive.
 * The string comes from the context item when the function has arity 0, and from the compiled
 * first argument otherwise. Its UnicodeString length is then read as a long or as an int,
 * depending on the class requested.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.UnicodeString;

/**
 * Code generator for the string-length() function.
 */
public class StringLengthCompiler extends ToItemCompiler {
    @Override
    public void compileToPrimitive(/*@NotNull*/ CompilerService compiler,
                                   /*@NotNull*/ Expression expression,
                                   /*@NotNull*/ Class<?> requiredClass,
                                   /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        StringLength_1 fn = (StringLength_1)fnc.getTargetFunction();
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        visitAnnotation(compiler, "StringLengthCompiler");
        // With no argument, the context item supplies the string, and an absent context item
        // raises XPDY0002 instead of being treated as empty.
        if (fn.getArity() == 0) {
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
            // The null test consumes the duplicate, so the non-null path still has the item on the
            // stack for getUnicodeStringValue.
            generator.dup();
            final LabelInfo notNull = methodInfo.newLabel("notNullLen");
            generator.ifNonNull(notNull.label());
            compiler.generateDynamicError("The context item for string-length() is absent",
                    "XPDY0002", expression.getLocation(), false);
            methodInfo.placeLabel(notNull);
            generator.invokeInstanceMethod(Item.class, "getUnicodeStringValue");
        } else {
            // An empty argument becomes the empty UnicodeString, so string-length(()) gives 0
            // rather than an empty result.
            compiler.compileToPrimitive(fnc.getArg(0),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
        }

        // length returns a long and length32 returns an int; any required class other than
        // long.class gets the int form.
        generator.invokeInstanceMethod(UnicodeString.class, requiredClass==long.class ? "length" : "length32");

    }


    @Override
    public void compileToItem(/*@NotNull*/ CompilerService compiler,
                              /*@NotNull*/ Expression expression)
            throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }
}

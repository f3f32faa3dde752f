/*
 * Generates bytecode for substring-after() that leaves a UnicodeString on the stack. With the
 * codepoint collator, UnicodeString.indexOf finds the match and substring takes the tail after it.
 * With any other collator, the code calls at runtime the SubstringMatcher that is held as a
 * static. In both routes, empty arguments are compiled as empty strings.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;

/**
 * Code generator for the substring-after() function.
 */
public class SubstringAfterCompiler extends ToStringCompiler {
    @Override
    public void compileToUnicodeString(/*@NotNull*/ CompilerService compiler,
                              /*@NotNull*/ Expression expression,
                              /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        SubstringAfter fn = (SubstringAfter)fnc.getTargetFunction();
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        visitAnnotation(compiler, "SubstringAfter-str");
        final LabelInfo substringReturn = methodInfo.newLabel("substringReturn");
        final LabelInfo found = methodInfo.newLabel("found");
        // The collator is treated as a SubstringMatcher in both routes; only codepoint matching is
        // expanded inline.
        SubstringMatcher stringCollator = (SubstringMatcher)fn.getStringCollator();
        if (stringCollator instanceof CodepointCollator) {
            compiler.compileToPrimitive(fnc.getArg(0),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            // The first argument is duplicated so that a copy stays below the search and becomes
            // the receiver of the final substring call.
            generator.dup();
            compiler.compileToPrimitive(fnc.getArg(1),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            // The second argument is kept in a local because its length is needed again after
            // indexOf has consumed it.
            int arg1Var = methodInfo.allocateLocal(UnicodeString.class);
            generator.storeLocal(arg1Var);

            generator.loadLocal(arg1Var);
            //    stack: <string> <string> <arg1>
            generator.push(0L);
            generator.invokeInstanceMethod(UnicodeString.class,
               "indexOf",
               UnicodeString.class,
               long.class
            );

            //    stack: <string> <start position of substring, zero-based, long, or -1L>
            generator.cast(Type.LONG_TYPE, Type.INT_TYPE);
            // The position is narrowed to int because ifZCmp compares an int with zero; a negative
            // value, meaning no match, takes the empty-string path.
            generator.dup();
            generator.ifZCmp(Opcodes.IFGE, found.label());
            // Both the position and the duplicated first argument are dropped before the empty
            // string is pushed, so the stack matches the found path at substringReturn.
            generator.pop();
            generator.pop();
            generator.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");
            generator.goTo(substringReturn);
            methodInfo.placeLabel(found);
            // The position is widened back to long for the long-based length and substring calls.
            // For example, "tattoo" and "tat" match at 0, adding length 3 gives 3, and
            // substring(3) yields "too".
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.loadLocal(arg1Var);
            generator.invokeInstanceMethod(UnicodeString.class, "length");
            generator.math(Opcodes.IADD, Type.LONG_TYPE);
            generator.invokeInstanceMethod(UnicodeString.class, "substring", long.class);
            methodInfo.releaseLocal(arg1Var);
        } else {
            // The matcher is pushed before the arguments so that it is the receiver of
            // substringAfter.
            allocateStatic(compiler, stringCollator);
            compiler.compileToPrimitive(fnc.getArg(0),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            compiler.compileToPrimitive(fnc.getArg(1),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            generator.invokeInstanceMethod(SubstringMatcher.class, "substringAfter", UnicodeString.class, UnicodeString.class);
        }
        methodInfo.placeLabel(substringReturn);


    }

    
}

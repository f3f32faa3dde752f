/*
 * Generates bytecode for substring-before() that leaves a UnicodeString on the stack. With the
 * codepoint collator, UnicodeString.indexOf searches the first argument and prefix cuts it at the
 * match position. With any other collator, the code calls at runtime the SubstringMatcher that is
 * held as a static. Empty arguments are compiled as empty strings.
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
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;

/**
 * Code generator for the substring-before() function.
 */
public class SubstringBeforeCompiler extends ToStringCompiler {

    @Override
    public void compileToUnicodeString(/*@NotNull*/ CompilerService compiler,
                             /*@NotNull*/ Expression expression,
                              /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        SubstringBefore fn = (SubstringBefore)fnc.getTargetFunction();
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        visitAnnotation(compiler, "SubstringBefore-str");
        final LabelInfo substringReturn = methodInfo.newLabel("substringReturn");
        final LabelInfo found = methodInfo.newLabel("found");
        SubstringMatcher stringCollator = (SubstringMatcher)fn.getStringCollator();
        if (stringCollator instanceof CodepointCollator) {

            compiler.compileToPrimitive(fnc.getArg(0),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            // The duplicate of the first argument survives the search and becomes the receiver of
            // prefix; the second argument is not stored, because only the match position is needed
            // afterwards.
            generator.dup();
            compiler.compileToPrimitive(fnc.getArg(1),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);

            generator.push(0L);

            //    stack: <string> <string> <arg1> <startposition>
            generator.invokeInstanceMethod(UnicodeString.class,
                    "indexOf",
                    UnicodeString.class,
                    long.class
            );

            //    stack: <string> <start position of substring, zero-based, long, or -1L>
            generator.cast(Type.LONG_TYPE, Type.INT_TYPE);
            // Only a position above zero counts as found; a match at position 0 and no match (-1)
            // both give the empty string, since nothing precedes a match at the start.
            generator.dup();
            generator.ifZCmp(Opcodes.IFGT, found.label());
            // The position and the duplicated first argument are both dropped, so the stack holds
            // only the result at substringReturn.
            generator.pop();
            generator.pop();
            generator.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");
            generator.goTo(substringReturn);

            //    stack: <string> <index, int>

            methodInfo.placeLabel(found);
            // For example, "tattoo" and "too" match at 3, so prefix(3) yields "tat".
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            
            generator.invokeInstanceMethod(UnicodeString.class, "prefix", long.class);

        } else {

            // The matcher is pushed first so that it is the receiver of substringBefore once both
            // arguments are on the stack.
            allocateStatic(compiler, stringCollator);
            compiler.compileToPrimitive(fnc.getArg(0),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            compiler.compileToPrimitive(fnc.getArg(1),
                    UnicodeString.class,
                    OnEmpty.RETURN_EMPTY_UNICODE_STRING);
            generator.invokeInstanceMethod(SubstringMatcher.class, "substringBefore", UnicodeString.class, UnicodeString.class);
        }
        methodInfo.placeLabel(substringReturn);
    }
}

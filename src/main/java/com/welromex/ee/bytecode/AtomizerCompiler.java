package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler class for the Atomizer expression, which converts the result of an expression to atomic values
 */

public class AtomizerCompiler extends ToIteratorCompiler {

    /**
     * Compile code to atomize an expression. The value is expected to be a singleton
     *
     * @param compiler the compiler
     * @param expression the expression being compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {

        // When the cardinality allows an empty result, the base expression may leave null instead
        // of an item. That null passes straight through as the result, and the atomize/head calls
        // are skipped.
        Expression arg = ((Atomizer) expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomizerCompiler-Item");
        visitLineNumber(compiler, ga, expression);
        compiler.compileToItem(arg);
        boolean allowEmpty = Cardinality.allowsZero(((Atomizer) expression).getCardinality());
        LabelInfo end = methodInfo.newLabel("endAtomizer");
        if (allowEmpty) {
            // The copy is used up by the null test. On a null, the remaining null is the value
            // left at the end label.
            ga.dup();
            ga.ifNull(end.label());
        }
        // atomize() gives an AtomicSequence, and head() keeps only its first value. The result is
        // expected to be a singleton, so no other value is lost.
        ga.invokeInstanceMethod(Item.class, "atomize");
        ga.invokeInstanceMethod(AtomicSequence.class, "head");
        methodInfo.placeLabel(end);
    }

    /**
     * Compile code to atomize an expression. The value is expected to be a singleton, and the
     * required result is a String or UnicodeString
     *
     * @param compiler the compiler
     * @param expression the expression being compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        // The direct string path is used only for an untyped atomizer asked for String or
        // UnicodeString. Any other combination falls back to the inherited primitive conversion.
        if ((requiredClass != String.class && requiredClass != UnicodeString.class) || !((Atomizer)expression).isUntyped()) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        } else {
            Expression arg = ((Atomizer) expression).getBaseExpression();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            visitAnnotation(compiler, "AtomizerCompiler-String");
            visitLineNumber(compiler, ga, expression);
            boolean allowEmpty = Cardinality.allowsZero(((Atomizer) expression).getCardinality());
            compiler.compileToItem(arg);
            LabelInfo exit = null;
            if (allowEmpty) {
                // A non-null item goes on to the string call. The empty-case code built from
                // onEmpty gets the exit label, so it can jump past that call.
                LabelInfo notNull = methodInfo.newLabel("ACstrNotNull");
                ga.dup();
                ga.ifNonNull(notNull.label());
                exit = methodInfo.newLabel("itemToStringExit");
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                methodInfo.placeLabel(notNull);
            }
            // The method is chosen by requiredClass, so the stack holds either a String or a
            // UnicodeString.
            ga.invokeInstanceMethod(Item.class, (requiredClass == String.class ? "getStringValue" : "getUnicodeStringValue"));
            if (exit != null) {
                methodInfo.placeLabel(exit);
            }
        }
    }

    /**
     * Compile code delivering an iterator over the atomized values of the base expression
     *
     * @param compiler   the CompilerService object holding context information
     * @param expression the Expression to be compiled
     * @throws CannotCompileException if there is an error during compilation to bytecode
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Expression arg = ((Atomizer) expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        compiler.getConfiguration().getTypeHierarchy();
        compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomizerCompiler-Itr");

        // The flag passed to getAtomizingIterator is true only when the atomizer is untyped and
        // the base expression's item type is a node test.
        boolean untyped = ((Atomizer) expression).isUntyped();
        compiler.compileToIterator(arg);
        ga.push(untyped && arg.getItemType() instanceof NodeTest);

        ga.invokeStaticMethod(Atomizer.class, "getAtomizingIterator",
                SequenceIterator.class, boolean.class);
    }

}

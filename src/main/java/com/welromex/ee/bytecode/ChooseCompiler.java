/*
 * Generates bytecode for a Choose instruction in five evaluation modes: iterator, item, boolean,
 * primitive and push. Each mode walks the conditions in order, compiles each one to a JVM boolean
 * and jumps to that branch's notTrue label when it is false. It then compiles the branch action in
 * the same mode and jumps to a single shared end label. When the last condition is statically
 * true, its test is dropped. Otherwise a default for the no-match case is emitted before end, so
 * every path reaches end with the same stack shape.
 */
package com.welromex.ee.bytecode;

import static org.objectweb.asm.Opcodes.IFEQ;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * Can compile expression tree nodes of class net.sf.saxon.expr.instruct.Choose
 */
public class ChooseCompiler extends ToIteratorCompiler {

    /**
     * Get an iterator over the result sequence
     *
     * @param compiler   the compilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Itr");
        // One end label is shared by all branches, and each action jumps there so that the later
        // tests are not run.
        LabelInfo end = methodInfo.newLabel("endChoose");
        // Stays true unless the last condition is a literal true, in which case the no-match
        // default would be unreachable.
        boolean needOtherwise = true;
        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);
            LabelInfo notTrue = null;
            // Example: with conditions [$x = 1, true()], branch 0 is tested and branch 1 runs
            // unconditionally, so no default is emitted. With only [$x = 1], the empty iterator is
            // emitted.
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                // no need for a test if it's the last when or an otherwise
                needOtherwise = false;
            } else {
                notTrue = methodInfo.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                // IFEQ jumps when the condition left 0 (false) on the stack, skipping to the next
                // branch's test.
                ga.ifZCmp(IFEQ, notTrue.label());
            }
            visitAnnotation(compiler, "when " + condition.toString());
            compiler.compileToIterator(choose.getAction(i));
            ga.goTo(end);
            if (notTrue != null) {
                methodInfo.placeLabel(notTrue);
                // The next branch's code is tagged with its condition's source line, so debugging
                // and stack traces point at the right test.
                ga.visitLineNumber(condition.getLocation().getLineNumber(), notTrue.label());
                visitAnnotation(compiler, "when not " + condition.toString());
            }
        }
        if (needOtherwise) {
            // No branch matched, so the result is an empty sequence as an iterator, keeping
            // exactly one iterator on the stack at end.
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Evaluate as an Item. This should only be called if the expression is known to return a single item
     *
     * @param compiler   the compilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Item");
        LabelInfo end = methodInfo.newLabel("endChoose");
        boolean needOtherwise = true;
        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);
            LabelInfo notTrue = null;
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                // no need for a test if it's the last when or an otherwise
                needOtherwise = false;
            } else {
                notTrue = methodInfo.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                ga.ifFalse(notTrue);
            }
            compiler.compileToItem(choose.getAction(i));
            // The jump is left out only after the last action with no default following it,
            // because end is placed immediately after. With a default, the jump is needed to skip
            // the pushNull.
            if (i != choose.size() - 1 || needOtherwise) {
                ga.goTo(end);
            }
            if (notTrue != null) {
                methodInfo.placeLabel(notTrue);
            }
        }
        if (needOtherwise) {
            // A null item represents the empty result when no branch matches.
            ga.pushNull();
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Compile to a boolean value
     *
     * @param compiler   the compilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException
     *          if compilation fails
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Boolean");
        LabelInfo end = methodInfo.newLabel("endChoose");
        boolean needOtherwise = true;
        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);
            LabelInfo notTrue = null;
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                // no need for a test if it's the last when or an otherwise
                needOtherwise = false;
            } else {
                notTrue = methodInfo.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                ga.ifZCmp(IFEQ, notTrue.label());
            }
            compiler.compileToBoolean(choose.getAction(i));
            ga.goTo(end);
            if (notTrue != null) {
                methodInfo.placeLabel(notTrue);
            }
        }
        if (needOtherwise) {
            // No match gives an empty sequence, whose effective boolean value is false.
            ga.push(false);
        }
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                  Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Boolean");
        LabelInfo end = methodInfo.newLabel("endChoose");
        boolean needOtherwise = true;
        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);
            LabelInfo notTrue = null;
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                // no need for a test if it's the last when or an otherwise
                needOtherwise = false;
            } else {
                notTrue = methodInfo.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                ga.ifZCmp(IFEQ, notTrue.label());
            }
            compiler.compileToPrimitive(choose.getAction(i), requiredClass, onEmpty);
            ga.goTo(end);
            if (notTrue != null) {
                methodInfo.placeLabel(notTrue);
            }
        }
        if (needOtherwise) {
            // The caller's OnEmpty decides what primitive value or action stands for an empty
            // result when no branch matches.
            onEmpty.generate(ga);
        }
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Push");
        LabelInfo end = methodInfo.newLabel("endChoose");
        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);
            LabelInfo notTrue = null;
            // The same test as in the other modes, inverted. A condition is tested unless it is
            // the last one and a literal true.
            if (i != choose.size() - 1 || !Literal.hasEffectiveBooleanValue(condition, true)) {
                notTrue = methodInfo.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                ga.ifZCmp(IFEQ, notTrue.label());
            }
            compiler.compileToPush(choose.getAction(i));
            ga.goTo(end);
            if (notTrue != null) {
                methodInfo.placeLabel(notTrue);
            }
        }
        // Push mode needs no default: an unmatched choose writes nothing to the output and leaves
        // the stack unchanged.
        methodInfo.placeLabel(end);
    }
}

/*
 * Generates bytecode that yields the base sequence's iterator, wrapped in a DocumentOrderIterator
 * with the sorter's comparer only when the condition is true at run time.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import java.util.Comparator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for a ConditionalSorter: sorts the base sequence into document order only when the condition is true
 */
public class ConditionalSorterCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        ConditionalSorter sorter = (ConditionalSorter)expr;
        DocumentSorter docSorter = sorter.getDocumentSorter();
        Expression condition = sorter.getCondition();
        Generator gen= compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ConditionalSorterCompiler");
        visitLineNumber(compiler, gen, expr);

        LabelInfo endSort = method.newLabel("endCondSort");
        // The base iterator is pushed before the condition, so it is already on the stack on both
        // paths. A false condition jumps to endSort and returns the iterator unsorted.
        compiler.compileToIterator(docSorter.getBaseExpression());
        compiler.compileToBoolean(condition);
        gen.ifFalse(endSort);
        gen.newInstance(DocumentOrderIterator.class);
        gen.dup();
        // rearrange the stack so that the base iterator lies above the new DocumentOrderIterator references
        gen.dupX2();
        gen.pop();
        gen.swap();
        allocateStatic(compiler, docSorter.getComparer());
        gen.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, Comparator.class);
        method.placeLabel(endSort);
        // Both paths meet here with one iterator on the stack, checked as a SequenceIterator.
        gen.checkClass(SequenceIterator.class);
    }
}

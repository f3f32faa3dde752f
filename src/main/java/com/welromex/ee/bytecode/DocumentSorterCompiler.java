/*
 * Generates code that wraps the operand's iterator in a DocumentOrderIterator, so that nodes are
 * delivered in the order defined by the sorter's comparer.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Type;

import java.util.Comparator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiles a DocumentSorter expression to bytecode
 */
public class DocumentSorterCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
        throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "DocumentSorterCompiler");

        DocumentSorter docSorterExpr = (DocumentSorter) expression;
        Comparator<? super NodeInfo> comparer = docSorterExpr.getComparer();
        Expression operand = docSorterExpr.getBaseExpression();


        // The object is created and duplicated before the constructor arguments are pushed, so the
        // constructor consumes one reference and the other remains as the result.
        ga.newInstance(Type.getType(DocumentOrderIterator.class));
        ga.dup();

        compiler.compileToIterator(operand);
        // The comparer is held in a static field and loaded as the second constructor argument,
        // after the operand's iterator.
        allocateStatic(compiler, comparer);

        ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, Comparator.class);
    }
}

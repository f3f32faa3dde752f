/*
 * Generates bytecode that evaluates an XPath union, intersect or except expression as a
 * SequenceIterator. Each operand is compiled to an iterator and kept in its own local. The
 * iterator is wrapped in a DocumentOrderIterator unless the operand is statically known to be an
 * ordered node set, because the enumerations merge their two inputs using the global order
 * comparer. The operator then selects which Saxon enumeration is built from the two locals and
 * left on the stack. Any other operator compiles to code that throws an
 * UnsupportedOperationException when run.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Type;

import java.util.Comparator;

import net.sf.saxon.expr.DifferenceEnumeration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntersectionEnumeration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UnionEnumeration;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.SequenceIterator;

public class VennExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        VennExpression expr = (VennExpression) expression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Expression lhs = expr.getLhsExpression();
        Expression rhs = expr.getRhsExpression();
        int operator = expr.getOperator();

        compiler.compileToIterator(lhs);
        // The iterator is parked in a local so it can be rewrapped in place and later loaded, in
        // the right order, beneath the new enumeration reference.
        int iter0Var = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iter0Var);

        //
        // compileToIterator does not order the expressions so need to do it here
        //
        if (!lhs.hasSpecialProperty(StaticProperty.ORDERED_NODESET)) {
            // The new/dup/load/construct sequence leaves one reference to the sorting wrapper,
            // which overwrites the local, so later loads see only the ordered iterator.
            generator.newInstance(Type.getType(DocumentOrderIterator.class));
            generator.dup();
            generator.loadLocal(iter0Var);
            // Pushes the comparator that becomes the constructor's second argument, after the
            // iterator being sorted.
            generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            generator.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, Comparator.class);
            generator.storeLocal(iter0Var);
        }

        compiler.compileToIterator(rhs);
        int iter1Var = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iter1Var);

        //
        // compileToIterator does not order the expressions so need to do it here
        //
        if (!rhs.hasSpecialProperty(StaticProperty.ORDERED_NODESET)) {
            generator.newInstance(Type.getType(DocumentOrderIterator.class));
            generator.dup();
            generator.loadLocal(iter1Var);
            generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            generator.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, Comparator.class);
            generator.storeLocal(iter1Var);
        }

        // Every case pushes the new object, duplicates it, then loads the left iterator before the
        // right one; that order matters for except, which keeps left-hand nodes absent from the
        // right.
        switch (operator) {

            //
            // Union
            //
            case Token.UNION:
                generator.newInstance(Type.getType(UnionEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(UnionEnumeration.class, SequenceIterator.class, SequenceIterator.class, Comparator.class);
                // Returning here leaves the constructed enumeration on the operand stack as this
                // expression's iterator.
                return;

            //
            // Intersect
            //
            case Token.INTERSECT:
                generator.newInstance(Type.getType(IntersectionEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(IntersectionEnumeration.class, SequenceIterator.class, SequenceIterator.class, Comparator.class);
                return;

            //
            // Difference
            //
            case Token.EXCEPT:
                generator.newInstance(Type.getType(DifferenceEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(DifferenceEnumeration.class, SequenceIterator.class, SequenceIterator.class, Comparator.class);
                return;

            // allocateStatic makes an exception instance created at compile time available to the
            // generated code, and throwException raises it when that code runs.
            default:
                allocateStatic(compiler, new UnsupportedOperationException("Unknown operator in Venn Expression"));
                generator.throwException();
                break;
        }
        methodInfo.releaseLocal(iter0Var);
        methodInfo.releaseLocal(iter1Var);
    }
}

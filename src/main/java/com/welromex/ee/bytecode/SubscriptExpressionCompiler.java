/*
 * Generates bytecode that selects one item of a sequence by a numeric subscript, leaving that
 * item, or null when none is selected, on the operand stack. A whole-number literal subscript of 1
 * or more is compiled to fixed positions. Otherwise the subscript is evaluated first, rejected
 * below 1, converted to a zero-based index held in a local, and only then is the base sequence
 * iterated. Both routes choose the access by the iterator's runtime class: itemAt on a
 * MemoSequence, itemAt on a materialized grounded value, or skipping ahead with a TailIterator.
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
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.MemoSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Code generation to support the SubscriptExpression class
 */
public class SubscriptExpressionCompiler extends ToItemCompiler {
    @Override
    public void compileToItem(/*@NotNull*/ CompilerService compiler,
                              /*@NotNull*/ Expression expression)
            throws CannotCompileException {
        Expression sequence = ((SubscriptExpression) expression).getBaseExpression();
        Expression index = ((SubscriptExpression) expression).getSubscriptExpression();
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo= compiler.getCurrentMethod();
        
        compiler.getConfiguration().getTypeHierarchy();

        visitAnnotation(compiler, "itemAt");
        visitLineNumber(compiler, generator, expression);

        // A whole-number literal subscript of 1 or more is known at compile time, so no runtime
        // conversion or sign test is generated for it; one below 1 takes the tested path below.
        if (index instanceof Literal) {
            GroundedValue value = ((Literal)index).getGroundedValue();
            if (value instanceof NumericValue && ((NumericValue)value).isWholeNumber()
                    && ((NumericValue)value).compareTo(1) >= 0) {
                LabelInfo grounded = methodInfo.newLabel("grounded");
                LabelInfo notGrounded = methodInfo.newLabel("notGrounded");
                LabelInfo memo = methodInfo.newLabel("memo");
                LabelInfo end = methodInfo.newLabel("end");
                int position;
                // A failure to convert the literal is treated as impossible and surfaces as an
                // AssertionError rather than a compile error.
                try {
                    position = (int)((NumericValue)value).longValue();
                } catch (XPathException e) {
                    throw new AssertionError();
                }
                compiler.compileToIterator(sequence);
                // Each instance test consumes the value it checks, so the iterator is duplicated
                // before every test to remain on the stack for whichever branch is taken.
                generator.dup();
                generator.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
                generator.dup();
                generator.ifNotInstance(GroundedIterator.class, notGrounded);
                generator.dup();
                generator.checkClass(GroundedIterator.class);
                // A GroundedIterator that is not actually grounded falls through to the
                // TailIterator route with the iterator still on the stack.
                generator.invokeInstanceMethod(GroundedIterator.class, "isActuallyGrounded");
                generator.ifTrue(grounded);
                methodInfo.placeLabel(notGrounded);
                // TailIterator.make receives the one-based position, while both itemAt calls
                // receive position - 1; for the literal 3 the tail iterator starts at item 3 and
                // itemAt gets 2.
                generator.push(position);
                generator.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
                generator.dup();
                generator.invokeInstanceMethod(SequenceIterator.class, "next");
                // The swap brings the tail iterator above the fetched item so it can be closed,
                // leaving only the item, or null if the sequence was too short.
                generator.swap();
                generator.invokeInstanceMethod(SequenceIterator.class, "close");
                generator.goTo(end);
        
                methodInfo.placeLabel(memo);
                generator.checkClass(MemoSequence.ProgressiveIterator.class);
                generator.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class, "getMemoSequence");
                generator.push(position - 1);
                generator.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
                generator.goTo(end);

                methodInfo.placeLabel(grounded);
                generator.checkClass(GroundedIterator.class);
                generator.invokeInstanceMethod(GroundedIterator.class, "materialize");
                generator.push(position - 1);
                generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
        
                methodInfo.placeLabel(end);
                return;
            }
        }


        // Every branch that reaches end leaves exactly one reference on the stack: the selected
        // item, or null for no item.
        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        LabelInfo popAndReturnEmpty = methodInfo.newLabel("popAndReturnEmpty");
        LabelInfo end = methodInfo.newLabel("end");


        // The int route is taken only when the subscript's integer bounds are known and the upper
        // bound fits in an int; otherwise the subscript is evaluated as an item and converted at
        // runtime.
        IntegerValue[] bounds = index.getIntegerBounds();
        if (bounds != null && bounds[1].compareTo(Integer.MAX_VALUE) <= 0) {
            // An empty subscript unwinds to returnEmpty, which pushes null without a pop because
            // no int was produced.
            compiler.compileToPrimitive(index, int.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // A subscript below 1 selects no item.
            generator.dup();
            generator.ifZCmp(Opcodes.IFLE, popAndReturnEmpty.label());
        } else {
            compiler.compileToItem(index);
            // An empty subscript item is already the null result, so it jumps straight to end.
            if (Cardinality.allowsZero(index.getCardinality())) {
                generator.dup();
                generator.ifNull(end.label());
            }
            generator.checkClass(NumericValue.class);
            generator.invokeInstanceMethod(NumericValue.class, "asSubscript");
            generator.dup();
            // A negative result from asSubscript selects no item; popAndReturnEmpty discards it
            // before pushing null.
            generator.ifZCmp(Opcodes.IFLT, popAndReturnEmpty.label());
        }

        LabelInfo nonZero = methodInfo.newLabel("nonZero");
        LabelInfo memo = methodInfo.newLabel("memo");
        LabelInfo grounded = methodInfo.newLabel("grounded");
        LabelInfo notGrounded = methodInfo.newLabel("notGrounded");

        // at this point we have the subscript on top of the stack as an int; we need
        // to convert it to 0-based form

        generator.push(1);
        // For example, subscript 4 becomes zero-based 3 and subscript 1 becomes 0.
        generator.math(Opcodes.ISUB, Type.INT_TYPE);

        // The index goes into a local because the base iterator must then sit on top of the stack
        // for the tests and calls below; as a result, the subscript is evaluated before the
        // sequence.
        final int indexVar = methodInfo.allocateLocal(int.class);
        generator.storeLocal(indexVar);
        compiler.compileToIterator(sequence);

        // if the zero-based index is zero, just take the first item from the iterator

        generator.loadLocal(indexVar);
        // A zero-based index of 0 needs only the iterator's first next(), with no class tests and
        // no close.
        generator.ifZCmp(Opcodes.IFNE, nonZero.label());
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.goTo(end);

        methodInfo.placeLabel(nonZero);
        generator.dup();
        generator.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
        generator.dup();
        generator.ifNotInstance(GroundedIterator.class, notGrounded);
        generator.dup();
        generator.checkClass(GroundedIterator.class);
        generator.invokeInstanceMethod(GroundedIterator.class, "isActuallyGrounded");
        generator.ifTrue(grounded);
        methodInfo.placeLabel(notGrounded);
        // The zero-based index is turned back into a one-based position for TailIterator.make, so
        // index 3 gives make(iterator, 4).
        generator.loadLocal(indexVar);
        generator.push(1);
        generator.math(Opcodes.IADD, Type.INT_TYPE);
        generator.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
        generator.dup();
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.swap();
        generator.invokeInstanceMethod(SequenceIterator.class, "close");
        generator.goTo(end);

        // This label is reached only by jumps; it drops the rejected int subscript and falls into
        // returnEmpty, which pushes null.
        methodInfo.placeLabel(popAndReturnEmpty);
        generator.pop();
        methodInfo.placeLabel(returnEmpty);
        generator.pushNull();
        generator.goTo(end);

        methodInfo.placeLabel(memo);
        generator.checkClass(MemoSequence.ProgressiveIterator.class);
        generator.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class, "getMemoSequence");
        generator.loadLocal(indexVar);
        // The memo sequence is addressed directly by the zero-based index.
        generator.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
        generator.goTo(end);

        methodInfo.placeLabel(grounded);
        generator.checkClass(GroundedIterator.class);
        // materialize gives a GroundedValue whose itemAt takes the same zero-based index.
        generator.invokeInstanceMethod(GroundedIterator.class, "materialize");
        generator.loadLocal(indexVar);
        generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);

        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(indexVar);
    }
}

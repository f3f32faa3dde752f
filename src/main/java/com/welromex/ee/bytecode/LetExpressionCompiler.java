/*
 * Generates bytecode for let expressions. Each compile method evaluates the bound sequence, stores
 * it in the let variable's local slot on the XPath context, and then compiles the action as an
 * item, a push or an iterator. The shared compileCommonExpr chooses how the bound value is built
 * from the evaluator's numeric code: grounded eagerly, wrapped as a searchable value, deferred in
 * a closure, replaced by an empty sequence, and so on. It leaves that value on the operand stack
 * for the caller. makeClosure builds Closure or MemoClosure objects that carry a compiled copy of
 * the expression and a saved context. While the bound value is computed, the context's temporary
 * output state is switched to a fixed code and then restored from a saved copy.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.ma.zeno.ZenoSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SingletonClosure;

/**
 * Holds no fields; every method works through the CompilerService's current generator and method
 * info.
 */
public class LetExpressionCompiler extends ToIteratorCompiler {

    /**
     * Falls back to the eager-sequence evaluator when the let expression has none assigned, so
     * compileCommonExpr always receives a non-null evaluator.
     */
    private Evaluator getEvaluator(LetExpression expr) {
        Evaluator eval = expr.getEvaluator();
        if (eval == null) {
            return Evaluator.EagerSequence.INSTANCE;
        }
        return eval;
    }

    /**
     * Emits code that binds the let variable and then compiles the action to yield a single item.
     * compileToPush and compileToIterator below follow the same binding steps and change how the
     * action is compiled. Here the temporary local holding the bound value is released once the
     * action is compiled.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItem");
        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        compiler.generateGetContext();
        ga.dup();  // Stack: context, context

        // Save the current temporary output state and set a new one
        ga.dup(); // Stack: context, context, context
        // Of the three context references, the top one is read for the current state, the middle
        // one receives the new state, and the bottom one stays beneath the saved state for the
        // restore after the value is computed.
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // Stack: context, context, outputstate
        ga.swap(); // Stack: context, outputstate, context
        // The fixed state code 218 is in force only while the bound sequence is evaluated; the
        // saved state is put back right after the value is stored.
        ga.push(218);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // Leaves the bound value on top of the saved state; the nominal reference count steers the
        // closure and searchable-value choices in compileCommonExpr.
        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluator(letExpr), letExpr.getNominalReferenceCount());
        // Stack: context, outputstate, Sequence

        // save into local and restore output state
        int valueRepVar = methodInfo.allocateLocal(Sequence.class);

        // The value must leave the stack first, so that the saved state and the bottom context are
        // on top for the restoring call.
        ga.storeLocal(valueRepVar);    // Stack: context, outputstate

        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // set let variable on context
        compiler.generateGetContext();

        // The value goes into the let expression's precomputed local slot, so references inside
        // the action read it rather than re-evaluating the sequence.
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);

        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        // The action is compiled after the binding code, so at run time the slot is filled before
        // any reference in the action reads it.
        compiler.compileToItem(action);
        methodInfo.releaseLocal(valueRepVar);
    }

    /**
     * Same binding steps as compileToItem; only the action is compiled in push mode.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToPush");
        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        compiler.generateGetContext();
        ga.dup();  // Stack: context, context

        // Save the current temporary output state and set a new one
        ga.dup(); // Stack: context, context, context
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // Stack: context, context, outputstate
        ga.swap(); // Stack: context, outputstate, context
        ga.push(218);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluator(letExpr), letExpr.getNominalReferenceCount());
        // Stack: context, outputstate, Sequence

        // save into local and restore output state
        int valueRepVar = methodInfo.allocateLocal(Sequence.class);

        ga.storeLocal(valueRepVar);    // Stack: context, outputstate

        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // set let variable on context
        compiler.generateGetContext();

        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);

        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        compiler.compileToPush(action);
    }

    /**
     * Same binding steps as compileToItem; the action is compiled to produce a SequenceIterator.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItr");
        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();

        compiler.generateGetContext();
        ga.dup();  // Stack: context, context

        // Save the current temporary output state and set a new one
        ga.dup(); // Stack: context, context, context
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        // Stack: context, context, outputstate
        ga.swap(); // Stack: context, outputstate, context
        ga.push(218);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluator(letExpr), letExpr.getNominalReferenceCount());
        // Stack: context, outputstate, Sequence

        // save into local and restore output state
        int valueRepVar = methodInfo.allocateLocal(Sequence.class);

        ga.storeLocal(valueRepVar);    // Stack: context, outputstate

        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // set let variable on context
        compiler.generateGetContext();

        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);

        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        compiler.compileToIterator(action);
    }

    /**
     * Emits code that evaluates exp according to the evaluator's numeric code and leaves one value
     * representing it on the operand stack for the caller to store or consume. refCount is the
     * nominal reference count; the value 10000 selects the searchable or Closure.make paths in
     * some modes. An unknown code throws CannotCompileException at compile time.
     */
    public static void compileCommonExpr(CompilerService compiler, Expression exp, Evaluator evaluationMode, int refCount) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, ga, exp);

        // The switch runs once at compile time, so the generated code holds only the chosen case's
        // instructions; case 10 adds its own run-time type tests.
        switch (evaluationMode.getCode()) {
            case -1:
            case 8: {
                // With a reference count of 10000 the iterator is wrapped by
                // SearchableValue.makeSearchableValue; any other count grounds the iterator into a
                // GroundedValue.
                if (refCount == 10000) {
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue",
                            SequenceIterator.class);
                } else {
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                }
                break;
            }
            case 0:
            case 1: {
                compiler.compileToSequence(exp);
                break;
            }
            case 3: {
                // makeClosure calls Closure.make for a count of 10000, builds a plain Closure for
                // 1 and a MemoClosure otherwise.
                makeClosure(compiler, exp, refCount, ga, methodInfo);
                break;
            }
            case 4: {
                // A count of 1 is raised to 10 so makeClosure takes the MemoClosure branch; for
                // example 1 becomes 10, while 3 stays 3 and also gets a MemoClosure.
                makeClosure(compiler, exp, (refCount == 1 ? 10 : refCount), ga, methodInfo);
                break;
            }
            case 5: {
                // The expression is not compiled at all here; the bound value is the
                // empty-sequence singleton.
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                break;
            }
            case 7: {
                visitLineNumber(compiler, ga, exp);
                compiler.compileToItem(exp);
                // if item is null, replace with empty sequence
                LabelInfo notNullLab = methodInfo.newLabel("notNullLab");
                // Stack: item, item. ifNonNull consumes the copy; a null item is popped and
                // replaced, so both paths reach the label with one non-null value.
                ga.dup();
                ga.ifNonNull(notNullLab.label());
                ga.pop();
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                methodInfo.placeLabel(notNullLab);
                break;
            }
            case 6: {
                LabelInfo doneEvalMaterialize = methodInfo.newLabel("doneEvalMaterialize");
                // exp must be a VariableReference; any other expression fails with a
                // ClassCastException while compiling.
                VariableReferenceCompiler.genEvaluateVariable(compiler, ga, (VariableReference) exp);

                // instanceof Closure - iterate and ground the value if TRUE
                ga.dup();
                // ifNotInstance consumes the duplicate; a value that is not a Closure is kept as
                // is, while a Closure is iterated and grounded so the bound value is fully
                // evaluated.
                ga.ifNotInstance(Closure.class, doneEvalMaterialize);
                ga.checkCast(Type.getType(Closure.class));
                ga.invokeInstanceMethod(Closure.class, "iterate");
                ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                methodInfo.placeLabel(doneEvalMaterialize);

                break;
            }
            case 9: {
                // push the value into a sequence collector and take the collected sequence
                ToPushCompiler.compilePushToSequenceCollector(compiler, exp);
                // The collector left by compilePushToSequenceCollector is the receiver, and
                // getSequence replaces it with the collected result.
                ga.invokeInstanceMethod(SequenceCollector.class, "getSequence");
                break;
            }
            case 11: {
                if (exp instanceof Block) {
                    Block block = (Block) exp;
                    Operand[] children = block.getOperanda();
                    // Only Block expressions are accepted; each child of the Block becomes one
                    // part of a single ZenoSequence.
                    ga.newInstance(ZenoSequence.class); // leaves instance ref on the stack
                    ga.dup();
                    ga.invokeConstructor(ZenoSequence.class);
                    // Each appendSequence call consumes the current ZenoSequence and one part and
                    // leaves its result as the receiver for the next child; an empty Block leaves
                    // the freshly constructed ZenoSequence.
                    for (Operand o : children) {
                        Expression child = o.getChildExpression();
                        // Variable references are compiled as sequences and materialized; other
                        // children are iterated and grounded, so every appended part is a
                        // GroundedValue.
                        if (child instanceof VariableReference) {
                            VariableReferenceCompiler.compileToSequence(compiler, ((VariableReference) child));
                            ga.invokeInstanceMethod(Sequence.class, "materialize");
                            ga.invokeInstanceMethod(ZenoSequence.class, "appendSequence", GroundedValue.class);
                        } else {
                            compiler.compileToIterator(child);
                            ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                            ga.invokeInstanceMethod(ZenoSequence.class, "appendSequence", GroundedValue.class);
                        }
                    }
                } else {
                    throw new CannotCompileException("Shared append expression is not a Block", true);
                }

                break;
            }
            case 12: {
                // Unlike the -1 and 8 cases, the iterator is wrapped as a searchable value
                // whatever the reference count.
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue",
                         SequenceIterator.class);
                break;
            }
            case 13: {
                // The expression is compiled to its own bytecode; a null result means it could not
                // be compiled, and the let expression fails with it.
                CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }

                // new SingletonClosure(expression, context)
                ga.newInstance(Type.getType(SingletonClosure.class));

                // stack: SingletonClosure, SingletonClosure
                ga.dup();

                allocateStatic(compiler, compiledExpr); // stack: SingletonClosure, SingletonClosure, expression
                compiler.generateGetContext();  // stack: SingletonClosure, SingletonClosure, expression, context

                // The constructor consumes the compiled expression and the current context,
                // leaving the remaining SingletonClosure reference as the bound value.
                ga.invokeConstructor(SingletonClosure.class, Expression.class, XPathContext.class);
                // stack: SingletonClosure
                break;
            }
            case 15: {
                // When streamability analysis reports a posture other than GROUNDED, the bound
                // value is the empty-sequence singleton loaded as a static; an unknown posture
                // (null) falls through to grounding.
                PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(exp);
                if (ps != null && ps.getPosture() != Posture.GROUNDED) {
                    //  Avoid buffering streamed (non-grounded) input: use an empty sequence instead
                    allocateStatic(compiler, EmptySequence.getInstance());
                    break;
                }

                visitLineNumber(compiler, ga, exp); // debugger
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                break;
            }
            case 16: {
                visitLineNumber(compiler, ga, exp);
                compiler.compileToItem(exp);
                break;
            }
            case 10: {
                // Requires a TailExpression whose base is a VariableReference; other shapes fail
                // with a ClassCastException while compiling. The variable is evaluated first, then
                // run-time type tests choose how to form the tail.
                TailExpression tail = (TailExpression) exp;
                VariableReference vr = (VariableReference)tail.getBaseExpression();

                // Add code to evaluate sequence.
                compileCommonExpr(compiler, vr, Evaluator.Variable.INSTANCE, refCount);

                // One copy goes into baseVar and the other is consumed by the MemoClosure test, so
                // the stack stays empty until a branch pushes the result.
                ga.dup();
                int baseVar = methodInfo.allocateLocal(Sequence.class);
                ga.storeLocal(baseVar);
                LabelInfo notMemoLab = methodInfo.newLabel("notMemoLabel");
                LabelInfo notIntRangeLab = methodInfo.newLabel("notIntRangeLabel");
                LabelInfo notGroundedLab = methodInfo.newLabel("notGroundedLabel");
                LabelInfo end = methodInfo.newLabel("end_LAZY_TAIL_Label");
                // Is memo closure
                ga.ifNotInstance(MemoClosure.class, notMemoLab);
                    // A MemoClosure is materialized and replaces baseVar, so the range and
                    // grounded tests below see the materialized value.
                    ga.loadLocal(baseVar);
                    ga.invokeInstanceMethod(Sequence.class, "materialize");
                    ga.storeLocal(baseVar);
                methodInfo.placeLabel(notMemoLab);



                // Is integer range?
                    ga.loadLocal(baseVar);
                    // ifNotInstance consumes the loaded value; anything that is not an
                    // IntegerRange skips to the grounded test.
                    ga.ifNotInstance(IntegerRange.class, notIntRangeLab);
                        // Is integer range
                        ga.loadLocal(baseVar);
                        ga.checkClass(IntegerRange.class);
                        // compute start, cache this locally
                        ga.dup();
                        ga.invokeInstanceMethod(IntegerRange.class, "getStart");
                        // The new start is the range start plus tail.getStart() minus one; for a
                        // range 1 to 10 tailed from position 2 this is 1 + 1 = 2.
                        ga.push(((long) tail.getStart()) - 1L);
                        ga.math(96, Type.LONG_TYPE); // add

                        int startVar = methodInfo.allocateLocal(long.class);
                        ga.storeLocal(startVar);

                        // The duplicate of the range left under the start is the receiver for
                        // getEnd.
                        ga.invokeInstanceMethod(IntegerRange.class, "getEnd");
                        // stack: end
                        int endVar = methodInfo.allocateLocal(long.class);
                        ga.storeLocal(endVar);
                        // Start == end
                        LabelInfo notNELab = methodInfo.newLabel("notNELabel");
                        ga.loadLocal(startVar);
                        ga.loadLocal(endVar);
                        // Opcode 154 (IFNE) on longs jumps when start differs from end; if they
                        // are equal the tail is the single integer end, e.g. a range 4 to 5 tailed
                        // from 2 gives start 5 and yields 5.
                        ga.ifCmp(Type.LONG_TYPE, 154, notNELab.label()); // jump if start != end
                            // Start == end
                            ga.loadLocal(endVar);
                            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
                            ga.goTo(end);
                        methodInfo.placeLabel(notNELab);

                        ga.loadLocal(startVar);
                        ga.loadLocal(endVar);
                        // start > end
                        LabelInfo notGTLab = methodInfo.newLabel("notGTLabel");
                        // Opcode 155 (IFLT) jumps when start < end; falling through means start >
                        // end and the tail is empty, e.g. a range 5 to 5 tailed from 2 gives start
                        // 6.
                        ga.ifCmp(Type.LONG_TYPE, 155, notGTLab.label()); // jump if start < end
                            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                            ga.goTo(end);
                        methodInfo.placeLabel(notGTLab);
                            // start < end
                            ga.newInstance(IntegerRange.class);
                            ga.dup();
                            ga.loadLocal(startVar);
                            ga.push(1L);
                            ga.loadLocal(endVar);
                            // The three long constructor arguments are the new start, 1 and the
                            // original end.
                            ga.invokeConstructor(IntegerRange.class, long.class, long.class, long.class);
                        ga.goTo(end);
                        methodInfo.releaseLocal(startVar);
                        methodInfo.releaseLocal(endVar);
                    ga.goTo(end);

                // Is Grounded Value?
                methodInfo.placeLabel(notIntRangeLab);
                ga.loadLocal(baseVar);
                // Any other GroundedValue is cut with subsequence; ifNotInstance consumes the
                // loaded value as before.
                ga.ifNotInstance(GroundedValue.class, notGroundedLab);
                    ga.loadLocal(baseVar);
                    // subseq
                    ga.checkClass(GroundedValue.class);
                        ga.dup();
                        ga.invokeInstanceMethod(GroundedValue.class, "getLength");
                        ga.push(tail.getStart());
                        // The tail length is length - start + 1; for a length of 5 and a tail
                        // start of 2 this is 4.
                        ga.math(100, Type.INT_TYPE); // length - start
                        ga.push(1);
                        ga.math(96, Type.INT_TYPE); // + 1
                        ga.push(tail.getStart() - 1);
                        // After the swap the arguments are in subsequence's order: the zero-based
                        // start tail.getStart() - 1, then the length, giving subsequence(1, 4) in
                        // the example, the last four items.
                        ga.swap();
                        ga.invokeInstanceMethod(GroundedValue.class, "subsequence", int.class, int.class);
                    // reduce is applied to the subsequence before it becomes the bound value.
                    ga.invokeInstanceMethod(GroundedValue.class, "reduce");
                    ga.goTo(end);

                // Is closure?
                methodInfo.placeLabel(notGroundedLab);
                // otherwise
                visitAnnotation(compiler, "Closure, refCount:" + refCount);

                // Reached for a value that is neither MemoClosure, IntegerRange nor GroundedValue;
                // a closure over the whole tail expression is built at run time.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                int configVar = methodInfo.allocateLocal(Configuration.class);
                ga.storeLocal(configVar);

                // The whole TailExpression, not only its base variable, is compiled; a null result
                // aborts compilation.
                CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }
                ga.loadLocal(configVar);
                allocateStatic(compiler, compiledExpr);
                // As in case 4, a count of 1 is raised to 10 before it is passed to
                // Configuration.makeClosure.
                refCount = refCount == 1 ? 10 : refCount;
                ga.push(refCount);


                // this gets the context
                compiler.generateGetContext();
                // makeClosure receives the compiled expression, the adjusted count and the current
                // context; its result need not be a Closure, so it is tested before the closure
                // setup.
                ga.invokeInstanceMethod(Configuration.class, "makeClosure", Expression.class, int.class, XPathContext.class);
                // Check if we really have a closure
                ga.dup(); 
                ga.instanceOf(Type.getType(Closure.class));
                LabelInfo notClosure = methodInfo.newLabel("notclosure");
                // ifFalse consumes the instanceof result, so a non-Closure result jumps ahead with
                // the makeClosure result still on the stack.
                ga.ifFalse(notClosure);
                    ga.showMessage(compiler, "created closure");
                    ga.checkClass(Closure.class);

                    int closureVar = methodInfo.allocateLocal(Closure.class);
                    ga.storeLocal(closureVar);
                    ga.loadLocal(closureVar);
                    allocateStatic(compiler, compiledExpr);


                    // Force use of our bytecoded expression.
                    visitLineNumber(compiler, ga, exp); // debugger
                    // setExpression installs the compiled expression in the closure in place of
                    // the one makeClosure was given.
                    ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);

                    // set saved context in closure.
                    ga.loadLocal(closureVar);
                   // A new major context from newContext becomes the closure's saved context;
                   // saveContext below then receives the compiled expression and the current
                   // context.
                   compiler.generateGetContext();
                   ga.invokeInstanceMethod(XPathContext.class, "newContext");
                   ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);
                ga.loadLocal(closureVar);
                allocateStatic(compiler, compiledExpr);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
                // Every path reaches the end label with one value: the configured closure here,
                // the non-Closure result when the test fails, or the range or grounded result from
                // the jumps above.
                ga.loadLocal(closureVar);

                methodInfo.placeLabel(notClosure);
                methodInfo.placeLabel(end);
                // Casts the merged result to Sequence for the caller.
                ga.checkClass(Sequence.class);

                methodInfo.releaseLocal(configVar);
                methodInfo.releaseLocal(closureVar);
                methodInfo.releaseLocal(baseVar);



                break;
            }
            default:
                throw new CannotCompileException(exp);
        }
    }

    /**
     * Emits code that leaves a closure for exp on the stack. A count of 10000 calls the static
     * Closure.make with the uncompiled expression; otherwise a plain Closure (count 1) or a
     * MemoClosure (any other count) is constructed and set up by hand with the compiled expression
     * and a new saved context.
     */
    private static void makeClosure(CompilerService compiler, Expression exp, int refCount, Generator ga, GeneratedMethodInfo methodInfo) throws CannotCompileException {
        if (refCount == 10000) {
            allocateStatic(compiler, exp);
            compiler.generateGetContext();
            ga.push(refCount);
            ga.invokeStaticMethod(Closure.class, "make", Expression.class, XPathContext.class, int.class);
        } else {
            int closureVar = -1;
            if (refCount == 1) {
                ga.invokeDefaultConstructor(Closure.class);
                closureVar = methodInfo.allocateLocal(Closure.class);
            } else {
                ga.invokeDefaultConstructor(MemoClosure.class);
                closureVar = methodInfo.allocateLocal(MemoClosure.class);
            }
            ga.storeLocal(closureVar);


            ga.loadLocal(closureVar);

            // Stack: closure, closure; after allocateStatic and dupX1 it becomes closure, expr,
            // closure, expr, so setExpression consumes the top pair and leaves closure, expr for
            // saveContext below.
            ga.dup();
            CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
            if (compiledExpr == null) {
                throw new CannotCompileException(exp);
            }
            allocateStatic(compiler, compiledExpr);
            ga.dupX1(); // top of stack to one place back.
            ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);

            // set local context in closure.
            ga.loadLocal(closureVar);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newContext");
            // dupX1 turns closure, expr, closure, major into closure, expr, major, closure, major;
            // setSavedXPathContext consumes the top pair, leaving closure, expr, major.
            ga.dupX1();
            ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);

            // saveContext receives the compiled expression and the new major context, not the
            // caller's context, and empties the stack; the closure is then reloaded from the local
            // as the result.
            ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);

            // put a copy of closure onto the stack.
            ga.loadLocal(closureVar);
            methodInfo.releaseLocal(closureVar);
        }
    }
}

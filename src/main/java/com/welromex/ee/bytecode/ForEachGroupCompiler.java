/*
 * Generates bytecode for the for-each-group instruction. Both compileToPush and compileToIterator
 * start with getGroupIterator, which leaves a GroupIterator on the operand stack. That iterator is
 * chosen by the instruction's algorithm code and is wrapped in a SortedGroupIterator when sort
 * keys are present. Push mode stores the iterator, makes a new major context whose current group
 * iterator and focus come from it, and loops over the groups, running the compiled action once per
 * group. Pull mode instead gives a similar context to a ContextMappingIterator that applies a
 * compiled mapping function of the action to each group. getStringCollator obtains the collation
 * at run time when none was fixed at compile time.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledContextMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GroupAdjacentIterator;
import net.sf.saxon.expr.sort.GroupBreakingIterator;
import net.sf.saxon.expr.sort.GroupByIterator;
import net.sf.saxon.expr.sort.GroupEndingIterator;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.GroupStartingIterator;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedGroupIterator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.Rule;

/*
 * Generates bytecode for the for-each-group instruction, in push and pull mode
 */
public class ForEachGroupCompiler extends ToPushCompiler {

    /**
     * Compile the ForEachGroup for push mode
     *
     * @param compiler   the compiler service
     * @param expression The expression being compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ForEachGroup instr = (ForEachGroup) expression;

        visitAnnotation(compiler, "ForEachGroupCompiler-Push");
        visitLineNumber(compiler, generator, expression);
        // Get the GroupIterator that defines the groups

        getGroupIterator(compiler, expression);

        // Kept in a local because the iterator is used twice: as the current group iterator and as
        // the source of the focus-tracking iterator.
        int groupIterator = methodInfo.allocateLocal(GroupIterator.class);
        generator.storeLocal(groupIterator);

        //  Now construct a new context containing a new context item

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newContext");
        int groupContext = methodInfo.allocateLocal(XPathContextMajor.class);
        generator.storeLocal(groupContext);
        // Registers this slot as the context in use, so the action compiled inside the loop reads
        // its context from groupContext; it is popped after the loop.
        methodInfo.pushContextVariableInfo(groupContext, false);

        generator.loadLocal(groupContext);
        generator.loadLocal(groupIterator);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator", GroupIterator.class);
        generator.loadLocal(groupContext);
        // Wrapping the group iterator in a FocusTrackingIterator and making it the current
        // iterator means the context item moves forward as each group is reached.
        generator.newInstance(FocusTrackingIterator.class);
        generator.dup();
        generator.loadLocal(groupIterator);
        generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);
        generator.loadLocal(groupContext);
        generator.pushNull();
        // The current template rule is set to null in the new context while the loop body runs.
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);

        // The iteration loop

        LabelInfo loop = methodInfo.placeNewLabel("groupLoop");
        LabelInfo groupBreak = methodInfo.newLabel("groupBreak");
        generator.loadLocal(groupContext);
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // Each next() moves on to the following group. With three groups the body runs three
        // times, and the fourth call returns null and leaves the loop.
        generator.ifNull(groupBreak.label());  // branch if iterator is exhausted

        compiler.compileToPush(instr.getActionExpression());
        generator.goTo(loop);

        methodInfo.placeLabel(groupBreak);

        // This pop must match the earlier push so that code compiled after the loop uses the outer
        // context again.
        methodInfo.popContextVariableInfo();

        methodInfo.releaseLocal(groupContext);
        methodInfo.releaseLocal(groupIterator);
    }

    /**
     * Generate the GroupIterator for the given ForEachGroup instruction
     *
     * @param compiler   the compiler service
     * @param expression The ForEachGroup expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    private void getGroupIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        ForEachGroup instr = (ForEachGroup) expression;
        // Algorithm codes: 0 group-by, 1 group-adjacent, 2 group-starting-with, 3
        // group-ending-with, 4 breaking function.
        switch (instr.getAlgorithm()) {
            case 0: // group-by

                compiler.generateGetContext();
                // The minor context stays on the stack beneath the iterator built next; the two
                // locals are stored in reverse order of pushing.
                generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
                int contextLocal = methodInfo.allocateLocal(XPathContext.class);

                int populationLocal = methodInfo.allocateLocal(SequenceIterator.class);

                generator.newInstance(FocusTrackingIterator.class);
                generator.dup();
                compiler.compileToIterator(instr.getSelectExpression());
                generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
                // Casts the stack top to SequenceIterator so the stored local has the declared
                // type.
                generator.checkClass(SequenceIterator.class);
                generator.storeLocal(populationLocal);
                generator.storeLocal(contextLocal);

                generator.loadLocal(contextLocal);
                generator.loadLocal(populationLocal);
                // Making the population the focus of the minor context lets GroupByIterator
                // evaluate the grouping key with each population item as the context item.
                generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);

                generator.newInstance(GroupByIterator.class);
                generator.dup();

                generator.loadLocal(populationLocal);
                // The key expression is passed as a static object and is evaluated by the iterator
                // at run time.
                allocateStatic(compiler, instr.getGroupingKey());
                generator.loadLocal(contextLocal);
                // With no compile-time collation, the collator is resolved at run time from the
                // collation name expression.
                if (instr.getCollation() == null) {
                    getStringCollator(compiler, instr);
                } else {
                    allocateStatic(compiler, instr.getCollation());
                }
                // The composite flag is passed to the constructor.
                generator.push(instr.isComposite());
                generator.invokeConstructor(GroupByIterator.class, SequenceIterator.class, Expression.class,
                        XPathContext.class, StringCollator.class, boolean.class);
                // stack is now GroupByIterator
                methodInfo.releaseLocal(contextLocal);
                // Both slots can be freed once the constructor has received their values.
                methodInfo.releaseLocal(populationLocal);
                break;

            case 1: // group-adjacent
                // Unlike group-by, the remaining algorithms receive the select expression itself
                // and evaluate it against the context passed in.
                generator.newInstance(GroupAdjacentIterator.class);
                generator.dup();
                allocateStatic(compiler, instr.getSelectExpression());
                allocateStatic(compiler, instr.getGroupingKey());
                compiler.generateGetContext();
                if (instr.getCollation() == null) {
                    getStringCollator(compiler, instr);
                } else {
                    allocateStatic(compiler, instr.getCollation());
                }
                generator.push(instr.isComposite());
                generator.invokeConstructor(GroupAdjacentIterator.class, Expression.class, Expression.class,
                        XPathContext.class, StringCollator.class, boolean.class);
                break;

            case 2: // group-starting-with
                generator.newInstance(GroupStartingIterator.class);
                generator.dup();
                allocateStatic(compiler, instr.getSelectExpression());
                // For group-starting-with and group-ending-with the grouping key is passed where
                // the constructor expects a Pattern.
                allocateStatic(compiler, instr.getGroupingKey());
                compiler.generateGetContext();
                generator.invokeConstructor(GroupStartingIterator.class, Expression.class, Pattern.class, XPathContext.class);
                break;

            case 3: // group-ending-with
                generator.newInstance(GroupEndingIterator.class);
                generator.dup();
                allocateStatic(compiler, instr.getSelectExpression());
                allocateStatic(compiler, instr.getGroupingKey());
                compiler.generateGetContext();
                generator.invokeConstructor(GroupEndingIterator.class, Expression.class, Pattern.class, XPathContext.class);
                break;

            case 4: // breaking function
                generator.newInstance(GroupBreakingIterator.class);
                generator.dup();
                allocateStatic(compiler, instr.getSelectExpression());
                // The breaking function is evaluated here as an item, and checkClass makes it a
                // Function before it is passed to the constructor.
                compiler.compileToItem(instr.getGroupingKey());
                generator.checkClass(Function.class);
                compiler.generateGetContext();
                generator.invokeConstructor(GroupBreakingIterator.class, Expression.class, Function.class, XPathContext.class);
                break;
            default:
                // Any other code stops compilation at once.
                throw new AssertionError("Unknown grouping algorithm");
        }

        if (instr.getSortKeyDefinitions() != null) {
            int groupByIterator = methodInfo.allocateLocal(GroupByIterator.class);
            // The finished grouping iterator is put aside in a local because the JVM requires the
            // new and dup of SortedGroupIterator to sit below the constructor arguments, and this
            // iterator is the second argument.
            generator.storeLocal(groupByIterator);

            // now go back and add the code for the sort option

            generator.newInstance(SortedGroupIterator.class);
            generator.dup();
            compiler.generateGetContext();
            generator.loadLocal(groupByIterator);
            // The instruction itself is passed where the constructor expects a SortKeyEvaluator.
            allocateStatic(compiler, instr);
            if (instr.getSortKeyComparators() == null) {
                // With no precomputed comparators, the sort key definitions are compiled, and the
                // returned local slot supplies the comparator array argument.
                int sortKeyDefs = SortExpressionCompiler.compileSortKeyDefinitions(compiler, instr.getSortKeyDefinitions());
                generator.loadLocal(sortKeyDefs);
            } else {
                allocateStatic(compiler, instr.getSortKeyComparators());
            }
            instr.getSortKeyComparators();
            generator.invokeConstructor(SortedGroupIterator.class,
                    XPathContext.class, GroupIterator.class, SortKeyEvaluator.class, AtomicComparer[].class);

            // The slot is released once the sorted wrapper has taken the inner iterator, whatever
            // grouping algorithm produced it.
            methodInfo.releaseLocal(groupByIterator);
        }
        // stack is now GroupIterator or SortedGroupIterator

    }


    /**
     * Compile the ForEachGroup for pull-mode evaluation
     *
     * @param compiler   the compiler service
     * @param expression The expression being compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ForEachGroup instr = (ForEachGroup) expression;
        visitAnnotation(compiler, "ForEachGroupCompiler-Itr");
        visitLineNumber(compiler, generator, expression);
        // This is a version of the pull code using a lazily evaluated mapping class.

        CompiledContextMappingFunction contextMapFunc =
                SlashExpressionCompiler.generateMappingFunction(compiler, instr.getActionExpression());

        getGroupIterator(compiler, expression);

        // Stored because both the focus iterator and setCurrentGroupIterator need it.
        int groupIterator = methodInfo.allocateLocal(GroupIterator.class);
        generator.storeLocal(groupIterator);

        generator.newInstance(ContextMappingIterator.class);
        generator.dup();
        allocateStatic(compiler, contextMapFunc);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newContext");
        // Each setter below consumes a copy of the new context, so dup before every call keeps one
        // copy on the stack to be the constructor's context argument.
        generator.dup();

        generator.newInstance(FocusTrackingIterator.class);
        generator.dup();
        generator.loadLocal(groupIterator);
        generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
        // The focus iterates over groups, so each group becomes the context item in turn when the
        // mapping function is applied.
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);

        generator.dup();
        generator.loadLocal(groupIterator);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator", GroupIterator.class);
        generator.dup();
        generator.pushNull();
        // As in push mode, the current template rule is set to null in the new context.
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);

        // The stack now holds the new ContextMappingIterator, its dup, the mapping function and
        // the configured context, in the order the constructor needs.
        generator.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);

        methodInfo.releaseLocal(groupIterator);
    }

    /**
     * Generate the code to load the string collator
     *
     * @param compiler the compiler service
     * @param instr    the instruction expression
     * @throws CannotCompileException if the expression cannot be compiled
     */

    private void getStringCollator(CompilerService compiler, ForEachGroup instr)
            throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();

        // The Configuration is pushed first because it is the receiver of getCollation.
        allocateStatic(compiler, compiler.getConfiguration());
        // An empty result from the collation name expression becomes the empty string, not null.
        compiler.compileToPrimitive(instr.getCollationNameExpression(), String.class, OnEmpty.RETURN_EMPTY_STRING);
        // The static base URI is passed so that relative collation names can be resolved.
        allocateStatic(compiler, instr.getBaseURI().toString());
        // Error code passed to getCollation for use when the collation cannot be found.
        generator.push("FOCH0002");
        generator.invokeInstanceMethod(Configuration.class, "getCollation", String.class, String.class, String.class);

    }

}

/*
 * Generates JVM bytecode that evaluates an XPath general comparison to a boolean, choosing a
 * strategy from the comparison's cardinality. When both operands are singletons, string or untyped
 * operands are compared inline as Java strings. Other singleton operands are stored in locals, and
 * generateComparisonCode emits run-time untyped conversion, a comparability check, NaN handling
 * and the call to the comparer. When the left side is a sequence and the right side is a
 * singleton, the same generator is used inside a loop over the left iterator. The many-to-many
 * case is passed to GeneralComparison.evaluateManyToMany at run time. Callers place the true,
 * false and end labels so that every path leaves exactly one boolean on the operand stack at the
 * end label.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.util.Stack;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ContextFreeAtomicComparer;
import net.sf.saxon.expr.sort.UntypedNumericComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Bytecode compiler for general ("=", "!=", "&lt;", ...) comparisons
 */
public class GeneralComparisonCompiler extends ToBooleanCompiler {


    /**
     * Chooses one of three code shapes from the comparison's static cardinality; each shape leaves
     * one boolean on the operand stack.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        switch (((GeneralComparison) expression).getComparisonCardinality()) {
            case ONE_TO_ONE: compileToBooleanOneToOne(compiler, (GeneralComparison)expression);
                break;
            case MANY_TO_ONE: compileToBooleanManyToOne(compiler, (GeneralComparison)expression);
                break;
            case MANY_TO_MANY: compileToBooleanManyToMany(compiler, (GeneralComparison)expression);
                break;
        }
    }



    /**
     * Generate bytecode for boolean comparison of two sequences where both are known to
     * be singletons
     *
     * @param comparison The comparison expression
     * @param compiler   The compiler state (including the current generator)
     */
    private void compileToBooleanOneToOne(CompilerService compiler, GeneralComparison comparison) throws
            CannotCompileException {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "GeneralComparison-OneToOne-boolean");

        Expression lhs = comparison.getLhsExpression();
        Expression rhs = comparison.getRhsExpression();

        // These static primitive types only decide which code is emitted at compile time; the
        // casts rely on both operands having atomic item types.
        AtomicType type0 = (AtomicType) lhs.getItemType().getPrimitiveItemType();
        AtomicType type1 = (AtomicType) rhs.getItemType().getPrimitiveItemType();

        // Code jumps to returnTrue and returnFalse with nothing pushed; those blocks push the
        // boolean and then meet at end.
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");

        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");

        // define an end label, where the result of the comparison is on the stack.
        LabelInfo end = methodInfo.newLabel("sngCompEnd");

        // both operands are strings or untyped: compare them as Java strings
        if ((type0.equals(BuiltInAtomicType.UNTYPED_ATOMIC) ||
            th.isSubType(type0, BuiltInAtomicType.STRING))
            && (type1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) ||
            th.isSubType(type1, BuiltInAtomicType.STRING))) {
            Stack<Class<?>> unwindStack = new Stack<>();
            // The unwind stack is empty here because nothing has been pushed yet, so an empty left
            // operand jumps straight to returnFalse.
            compiler.compileToPrimitive(lhs, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnFalse));
            // Once the left string is on the stack it is recorded here, so an empty right operand
            // pops it before jumping. For example, comparing "a" with () leaves returnFalse at the
            // same stack height as the other paths.
            unwindStack.add(String.class);
            compiler.compileToPrimitive(rhs, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnFalse));
            // Under codepoint collation, equality is exact string equality, so String.equals gives
            // the result without a collator.
            if (comparison.getAtomicComparer() instanceof CodepointCollatingComparer) {
                switch (comparison.getSingletonOperator()) {
                    case Token.FEQ:
                        // equals runs on the left string with the right string as argument; the
                        // boolean goes straight to end, skipping the push blocks.
                        gen.invokeInstanceMethod(Object.class, "equals", Object.class);
                        gen.goTo(end);
                        break;
                    case Token.FNE:
                        gen.invokeInstanceMethod(Object.class, "equals", Object.class);
                        gen.not();
                        gen.goTo(end);
                        break;
                    default:
                        // switch stack order
                        gen.invokeStaticMethod(CodepointCollator.class, "getInstance");
                        gen.dupX2();
                        gen.pop();
                        gen.invokeInstanceMethod(CodepointCollator.class,
                                "compareStrings", UnicodeString.class, UnicodeString.class);
                        // compareStrings returns a negative, zero or positive int, and ifZCmp
                        // tests its sign using the translated operator. For example, "a" < "b"
                        // gives a negative value, so "<" jumps to returnTrue.
                        gen.ifZCmp(ValueComparisonCompiler.translateOperator(comparison.getSingletonOperator()), returnTrue.label());
                        gen.goTo(returnFalse);
                        break;
                }
            } else {
                // For any other collation, allocateStatic is relied on to push the comparer's
                // collator. The same dupX2/pop step then moves it beneath the two strings.
                allocateStatic(compiler, comparison.getAtomicComparer().getCollator());
                // switch stack order
                gen.dupX2();
                gen.pop();
                gen.invokeInstanceMethod(StringCollator.class,
                        "compareStrings", UnicodeString.class, UnicodeString.class);
                gen.ifZCmp(ValueComparisonCompiler.translateOperator(comparison.getSingletonOperator()), returnTrue.label());
                gen.goTo(returnFalse);
            }

            methodInfo.placeLabel(returnTrue);
            gen.push(true);
            gen.goTo(end);
            methodInfo.placeLabel(returnFalse);
            gen.push(false);

            methodInfo.placeLabel(end);
        } else {

            // Each operand arrives as an item reference, with null standing for an empty sequence.
            compiler.compileToItem(lhs);
            // The null test runs on a duplicate so the original survives. When the operand is
            // empty, the remaining null is popped and the result is false.
            if (Cardinality.allowsZero(lhs.getCardinality())) {
                LabelInfo nonNullArg0 = methodInfo.newLabel("nonNullArg0");
                gen.dup();
                gen.ifNonNull(nonNullArg0.label());
                gen.pop();
                gen.goTo(returnFalse);
                methodInfo.placeLabel(nonNullArg0);
            }

            compiler.compileToItem(rhs);
            if (Cardinality.allowsZero(rhs.getCardinality())) {
                LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
                gen.dup();
                gen.ifNonNull(nonNullArg1.label());
                // pop2 removes both the null right operand and the left item already on the stack,
                // so returnFalse is reached with nothing extra pushed.
                gen.pop2();
                gen.goTo(returnFalse);
                methodInfo.placeLabel(nonNullArg1);
            }

            int item0Var = methodInfo.allocateLocal(AtomicValue.class);
            int item1Var = methodInfo.allocateLocal(AtomicValue.class);

            // The right operand is on top of the stack, so it is stored first and the left operand
            // second.
            gen.checkClass(AtomicValue.class);
            gen.storeLocal(item1Var);
            gen.checkClass(AtomicValue.class);
            gen.storeLocal(item0Var);

            // needsRuntimeCheck decides whether generateComparisonCode emits a run-time
            // comparability test.
            boolean checkTypes = comparison.needsRuntimeCheck();
            generateComparisonCode(compiler, comparison, returnTrue, returnFalse, end, item0Var, item1Var, type0, type1, checkTypes);


            methodInfo.placeLabel(returnTrue);
            gen.push(true);
            gen.goTo(end);
            methodInfo.placeLabel(returnFalse);
            gen.push(false);

            methodInfo.placeLabel(end);

            // The locals are released only after the end label, because the generated code reads
            // them up to that point.
            methodInfo.releaseLocal(item0Var);
            methodInfo.releaseLocal(item1Var);

        }
    }

    /**
     * Emits existential logic for a sequence compared with a singleton. The result is true as soon
     * as any left item compares true with the right value, and false when the right value is empty
     * or the left sequence runs out.
     */
    private void compileToBooleanManyToOne(CompilerService compiler, GeneralComparison comparison) throws
            CannotCompileException {

        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "GeneralComparison-ManyToOne-boolean");

        Expression lhs = comparison.getLhsExpression();
        Expression rhs = comparison.getRhsExpression();

        AtomicType type0 = (AtomicType) lhs.getItemType().getPrimitiveItemType();
        AtomicType type1 = (AtomicType) rhs.getItemType().getPrimitiveItemType();

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");

        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");

        // define an end label, where the result of the comparison is on the stack.
        LabelInfo end = methodInfo.newLabel("genCompEnd");

        // The right operand is evaluated once, before the loop. If it is empty, only the null is
        // on the stack, so a single pop is enough before returning false.
        compiler.compileToItem(rhs);
        if (Cardinality.allowsZero(rhs.getCardinality())) {
            LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
            gen.dup();
            gen.ifNonNull(nonNullArg1.label());
            gen.pop();
            gen.goTo(returnFalse);
            methodInfo.placeLabel(nonNullArg1);
        }

        int item0Var = methodInfo.allocateLocal(AtomicValue.class);
        int item1Var = methodInfo.allocateLocal(AtomicValue.class);

        gen.checkClass(AtomicValue.class);
        gen.storeLocal(item1Var);

        // The left side is consumed lazily through an iterator kept in a local, so it is not
        // materialised.
        compiler.compileToIterator(lhs);

        int iter0Var = methodInfo.allocateLocal(SequenceIterator.class);
        gen.storeLocal(iter0Var);

        // The loop head is placed here, so every pass starts by pulling the next left item.
        LabelInfo loop = methodInfo.placeNewLabel("compLoop");
        LabelInfo out = methodInfo.newLabel("compout");

        gen.loadLocal(iter0Var);
        gen.invokeInstanceMethod(SequenceIterator.class, "next");

        gen.checkClass(AtomicValue.class);
        gen.storeLocal(item0Var);

        gen.loadLocal(item0Var);
        // A null from next means the sequence is exhausted without any match, so the result is
        // false.
        gen.ifNull(returnFalse.label());

        boolean checkTypes = comparison.needsRuntimeCheck();
        // loop is passed as the false label, so a decided false goes straight to the next item.
        // out is passed as the end label, where a boolean sits on the stack.
        generateComparisonCode(compiler, comparison, returnTrue, loop, out, item0Var, item1Var, type0, type1, checkTypes);

        // the loop is closed here, jump to start of loop if the false path has been taken
        methodInfo.placeLabel(out);
        // A boolean left at out sends true to returnTrue and false back to the loop. For example,
        // with (1, 2, 3) = 2, item 1 loops back, item 2 exits true, and item 3 is never read.
        gen.ifTrue(returnTrue);
        gen.goTo(loop);


        methodInfo.placeLabel(returnTrue);
        // close the iterator
        gen.loadLocal(iter0Var);
        // The true path leaves the loop before the iterator is exhausted, so the iterator is
        // closed here.
        gen.invokeInstanceMethod(SequenceIterator.class, "close");
        // push true
        gen.push(true);
        gen.goTo(end);

        methodInfo.placeLabel(returnFalse);
        gen.push(false);

        methodInfo.placeLabel(end);

        // free temporary slots

        methodInfo.releaseLocal(item0Var);
        // Every temporary slot allocated for the loop is freed once the end label has been placed.
        methodInfo.releaseLocal(item1Var);
        methodInfo.releaseLocal(iter0Var);
    }

    /**
     * No inline comparison is emitted here. allocateStatic supplies the comparison object as
     * receiver, then the two iterators and the dynamic context follow as arguments.
     * evaluateManyToMany's boolean result is left on the stack.
     */
    public void compileToBooleanManyToMany(CompilerService compiler, GeneralComparison comparison) throws
            CannotCompileException {

        Generator gen = compiler.getCurrentGenerator();

        Expression lhs = comparison.getLhsExpression();
        Expression rhs = comparison.getRhsExpression();

        allocateStatic(compiler, comparison);

        compiler.compileToIterator(lhs);
        compiler.compileToIterator(rhs);
        compiler.generateGetContext();

        gen.invokeInstanceMethod(GeneralComparison.class, "evaluateManyToMany", SequenceIterator.class,
                                SequenceIterator.class, XPathContext.class);


    }

    /**
     * Generate the code to perform a comparison of two singleton values
     * @param compiler the compiler state (including the current generator and current local variable manager)
     * @param expression the comparison expression to be compiled
     * @param end a JumpLabel to be jumped to when the result is determined: at this point the result will
     *            be on the top of the stack.
     * @param item0Var the local variable used to hold the first comparison operand
     * @param item1Var the local variable used to hold the second comparison operand
     * @param type0 the declared item type of the first operand
     * @param type1 the declared item type of the second operand
     * @param checkTypes true if it is necessary to perform runtime checks that the types are suitable for
     *                   comparison (typically the case for general comparisons)
     */
    public static void generateComparisonCode(
            CompilerService compiler, ComparisonExpression expression,
            LabelInfo returnTrue, LabelInfo returnFalse, LabelInfo end,
            int item0Var, int item1Var, AtomicType type0, AtomicType type1, boolean checkTypes) {

        // The generated code either jumps to returnTrue or returnFalse with nothing added to the
        // stack, or jumps to end with one boolean on top. returnFalse may be a loop head, as in
        // the many-to-one case. Either operand slot may be a method argument, which is why
        // loadArgOrLocal is used for them.
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();

        visitAnnotation(compiler, "generateComparisonCode-GeneralComp");

        LabelInfo notUntyped0 = methodInfo.newLabel("notUntyped0");
        LabelInfo notNumeric0 = methodInfo.newLabel("notNumeric0");
        LabelInfo doneConversion0 = methodInfo.newLabel("doneConversion0");

        LabelInfo notUntyped1 = methodInfo.newLabel("notUntyped1");
        LabelInfo notNumeric1 = methodInfo.newLabel("notNumeric1");
        LabelInfo doneConversion1 = methodInfo.newLabel("doneConversion1");

        // TODO allocate locals only if they are not already available

        int checkTypesVar = methodInfo.allocateLocal(boolean.class);
        // Conversions of the second operand are written to item1ConvertedVar, which starts as a
        // copy of item1, so item1Var keeps its original value. In the many-to-one loop this copy
        // is refreshed from the fixed right operand on every pass. Conversions of the first
        // operand overwrite item0Var instead.
        int item1ConvertedVar = methodInfo.allocateLocal(AtomicValue.class);
        gen.loadArgOrLocal(item1Var);
        gen.storeLocal(item1ConvertedVar);
        // The run-time flag starts as the compile-time checkTypes value. It is cleared after any
        // untyped conversion, because the converted value then carries the other operand's type.
        gen.push(checkTypes);
        gen.storeLocal(checkTypesVar);


        // if the first operand is untyped atomic, then convert it to the type of the second operand
        if (th.relationship(type0, BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT) {
            gen.loadArgOrLocal(item0Var);
            visitAnnotation(compiler, "generateComparisonCode-testing item0 untyped");
            gen.invokeInstanceMethod(AtomicValue.class, "isUntypedAtomic");


            gen.ifFalse(notUntyped0);

            // if item1 is untyped as well, the comparison must always be done as string
            gen.loadArgOrLocal(item1Var);
            visitAnnotation(compiler, "generateComparisonCode-testing item1 untyped");
            gen.invokeInstanceMethod(AtomicValue.class, "isUntypedAtomic");

            // When both values are untyped, every conversion step is skipped, so both stay untyped
            // and are compared as strings.
            gen.ifTrue(doneConversion1);


            // The numeric shortcut is emitted only if the second operand's static type could be
            // numeric; the instanceof test confirms it at run time.
            if (th.relationship(type1, NumericType.getInstance()) != Affinity.DISJOINT) {

                gen.loadArgOrLocal(item1Var);
                gen.ifNotInstance(NumericValue.class, notNumeric0);
                visitAnnotation(compiler, "generateComparisonCode-item1 numeric");

                gen.loadArgOrLocal(item0Var);
                gen.checkClass(StringValue.class);
                gen.loadArgOrLocal(item1Var);
                gen.checkClass(NumericValue.class);

                // quickCompare compares the untyped string with the number directly, using the
                // operator and the conversion rules. It returns the boolean, which goes to end.
                gen.push(expression.getSingletonOperator());
                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());



                gen.invokeStaticMethod(UntypedNumericComparer.class,
                                       "quickCompare",
                                       StringValue.class, NumericValue.class, int.class, ConversionRules.class);

                gen.goTo(end);

                methodInfo.placeLabel(notNumeric0);
            }


            // With a static type of xs:anyAtomicType the target type is unknown until run time.
            // The converter is therefore looked up from the rules, from untyped to item1's
            // primitive type, with the stack holding rules, UNTYPED_ATOMIC and that type before
            // getConverter is called.
            if (type1 == BuiltInAtomicType.ANY_ATOMIC) {
                // Convert the untyped value to the primitive type of the other operand, decided at run time
                allocateStatic(compiler, rules);
                gen.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                gen.loadArgOrLocal(item1Var);
                gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                gen.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
            } else {
                // The target type is known statically here, so the converter is built once at
                // compile time and embedded through allocateStatic.
                Converter untypedToOther = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, type1);
                allocateStatic(compiler, untypedToOther);
            }
            gen.loadArgOrLocal(item0Var);
            // The converter on the stack is the receiver; asAtomic yields the converted value,
            // which replaces the untyped value in item0Var.
            gen.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            gen.storeArgOrLocal(item0Var);

            // Once converted, the operand has the other operand's type, so the later comparability
            // check is switched off.
            gen.push(false);
            gen.storeLocal(checkTypesVar);
            methodInfo.placeLabel(doneConversion0);
            methodInfo.placeLabel(notUntyped0);
            visitAnnotation(compiler, "generateComparisonCode-label notUntyped0");
        }

        // This mirrors the first block for the second operand and is emitted only if its static
        // type could be untyped.
        if (th.relationship(type1, BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT) {

            // When the static type is exactly untyped, the run-time test is unnecessary and is
            // omitted.
            if (type1 != BuiltInAtomicType.UNTYPED_ATOMIC) {
                gen.loadArgOrLocal(item1Var);
                gen.invokeInstanceMethod(AtomicValue.class, "isUntypedAtomic");

                gen.ifFalse(notUntyped1);
            }
            if (th.relationship(type0, NumericType.getInstance()) != Affinity.DISJOINT) {

                // if expression is numeric do special jump

                gen.loadArgOrLocal(item0Var);
                // The numeric shortcut applies only when the first value really is a NumericValue
                // at run time; otherwise control jumps to notNumeric1.
                gen.ifNotInstance(NumericValue.class, notNumeric1);

                gen.loadArgOrLocal(item1Var);
                gen.checkClass(StringValue.class);
                gen.loadArgOrLocal(item0Var);
                gen.checkClass(NumericValue.class);

                // change operand order
                gen.push(Token.inverse(expression.getSingletonOperator()));

                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                gen.invokeStaticMethod(UntypedNumericComparer.class,
                                       "quickCompare",
                                       StringValue.class, NumericValue.class, int.class, ConversionRules.class);

                gen.goTo(end);
                // labeling the jump from the numeric test
                methodInfo.placeLabel(notNumeric1);
            }


            // The untyped second value is converted to the first value's run-time primitive type.
            // The result goes to item1ConvertedVar, leaving item1Var unchanged.
            if (type0 == BuiltInAtomicType.ANY_ATOMIC) {
                // Convert the untyped value to the type of the other operand
                allocateStatic(compiler, rules);
                gen.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                gen.loadArgOrLocal(item0Var);
                gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                gen.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
                gen.loadArgOrLocal(item1Var);
                gen.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                gen.storeLocal(item1ConvertedVar);
                gen.push(false);
                gen.storeLocal(checkTypesVar);

                gen.goTo(doneConversion1);
            } else if (type0 != BuiltInAtomicType.STRING) {
                // The converter from untyped to the static type of the first operand is fixed at
                // compile time.
                Converter untypedToOther = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, type0);

                allocateStatic(compiler, untypedToOther);
                gen.loadArgOrLocal(item1Var);
                gen.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                gen.storeLocal(item1ConvertedVar);
                gen.push(false);
                gen.storeLocal(checkTypesVar);

                gen.goTo(doneConversion1);
            }
        }

        // All conversion paths join here, with both labels placed at the same point.
        methodInfo.placeLabel(doneConversion1);
        methodInfo.placeLabel(notUntyped1);

        // The check is emitted only when the compile-time flag is set, and at run time it is
        // skipped if a conversion already cleared the flag.
        if (checkTypes) {
            LabelInfo doneCheckingTypes = methodInfo.newLabel("doneCheckingTypes");
            gen.loadLocal(checkTypesVar);
            gen.ifFalse(doneCheckingTypes);

            gen.loadArgOrLocal(item0Var);
            gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            gen.loadArgOrLocal(item1ConvertedVar);
            gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            // For <, <=, > and >= the ordered flag also requires the two types to be orderable,
            // not just comparable for equality.
            gen.push(Token.isOrderedOperator(expression.getSingletonOperator()));
            gen.invokeStaticMethod(Type.class, "isGenerallyComparable",
                                   BuiltInAtomicType.class,
                                   BuiltInAtomicType.class,
                                   boolean.class);

            gen.ifTrue(doneCheckingTypes);

            gen.loadArgOrLocal(item0Var);
            gen.loadLocal(item1ConvertedVar);
            // The expression's system id and line number are embedded as constants so the thrown
            // error can report where the comparison is.
            gen.push(((Expression) expression).getLocation().getSystemId());
            gen.push(((Expression) expression).getLocation().getLineNumber());
            gen.invokeStaticMethod(Callback.class, "makeNonComparableException",
                                   AtomicValue.class,
                                   AtomicValue.class,
                                   String.class, int.class);
            gen.throwException();
            methodInfo.placeLabel(doneCheckingTypes);
        }

        // This test is emitted only if the first operand could be a double or a float. A NaN
        // operand makes every operator false except !=, so NaN = 1 is false and NaN != 1 is true.
        if (th.relationship(type0, BuiltInAtomicType.DOUBLE) != Affinity.DISJOINT ||
                th.relationship(type0, BuiltInAtomicType.FLOAT) != Affinity.DISJOINT) {
            // Check if the value being compared is NaN
            gen.loadArgOrLocal(item0Var);
            gen.invokeInstanceMethod(AtomicValue.class, "isNaN");
            gen.ifTrue(expression.getSingletonOperator() == Token.FNE ? returnTrue : returnFalse);  // if the operand is NaN, then the comparison succeeds if and only if the operator is '!='
        }
        // This test reads the converted second operand, so it applies to the value that is
        // actually compared.
        if (th.relationship(type1, BuiltInAtomicType.DOUBLE) != Affinity.DISJOINT ||
                th.relationship(type1, BuiltInAtomicType.FLOAT) != Affinity.DISJOINT) {
            // Check if the value being compared is NaN
            gen.loadLocal(item1ConvertedVar);
            gen.invokeInstanceMethod(AtomicValue.class, "isNaN");
            gen.ifTrue(expression.getSingletonOperator() == Token.FNE ? returnTrue : returnFalse);  // if the operand is NaN, then the comparison succeeds if and only if the operator is '!='
        }

        int op = expression.getSingletonOperator();

        // A context-free comparer lets the values compare themselves through equals and compareTo,
        // with no collator or dynamic context needed.
        if (expression.getAtomicComparer() instanceof ContextFreeAtomicComparer) {
            switch (op) {
                case Token.FEQ:
                case Token.FNE:
                    gen.loadArgOrLocal(item0Var);

                    gen.loadLocal(item1ConvertedVar);
                    gen.invokeInstanceMethod(AtomicValue.class, "equals", Object.class);
                    if (op == Token.FNE) {
                        gen.not();
                    }
                    gen.goTo(end);
                    break;
                case Token.FGT:
                case Token.FGE:
                case Token.FLT:
                case Token.FLE:
                    // TODO: test as primitives wherever possible
                    gen.loadArgOrLocal(item0Var);
                    // The first operand is cast to Comparable and compared with the converted
                    // second one. ifZCmp then tests the sign of the int, so a negative result with
                    // "<" jumps to returnTrue.
                    gen.checkClass(Comparable.class);
                    gen.loadLocal(item1ConvertedVar);
                    gen.invokeInstanceMethod(Comparable.class, "compareTo", Object.class);
                    gen.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());
                    gen.goTo(returnFalse);
                    break;
                default:
                    throw new IllegalStateException("unknown operator");
            }
        } else if (expression.getAtomicComparer() instanceof CodepointCollatingComparer) {
            switch (op) {
                case Token.FEQ:
                case Token.FNE:
                    gen.loadArgOrLocal(item0Var);
                    gen.checkClass(StringValue.class);
                    gen.loadLocal(item1ConvertedVar);
                    gen.checkClass(StringValue.class);
                    gen.invokeInstanceMethod(StringValue.class, "equals", Object.class);
                    if (op == Token.FNE) {
                        gen.not();
                    }
                    gen.goTo(end);

                    break;
                case Token.FGT:
                case Token.FGE:
                case Token.FLT:
                case Token.FLE:

                    // The collator is pushed before the operands, so it is already the receiver
                    // and no stack swap is needed, unlike the one-to-one string path.
                    gen.invokeStaticMethod(CodepointCollator.class, "getInstance");


                    gen.loadLocal(item0Var);
                    gen.invokeInstanceMethod(AtomicValue.class, "getUnicodeStringValue");
                    gen.loadLocal(item1ConvertedVar);
                    gen.invokeInstanceMethod(AtomicValue.class, "getUnicodeStringValue");

                    gen.invokeInstanceMethod(CodepointCollator.class,
                                             "compareStrings", UnicodeString.class, UnicodeString.class);
                    gen.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());

                    gen.goTo(returnFalse);

                    break;
                default:
                    throw new IllegalStateException("unknown operator");
            }

        } else {
            // Any other comparer needs the dynamic context. provideContext returns a comparer
            // bound to that context, which stays on the stack as the receiver for the calls below.
            allocateStatic(compiler, expression.getAtomicComparer());
            compiler.generateGetContext();
            gen.invokeInstanceMethod(
                    AtomicComparer.class, "provideContext", XPathContext.class);

            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo handler = methodInfo.newLabel("L2");

            // The protected range covers only the comparer call. A ClassCastException from
            // comparing values of mismatched types is turned into a non-comparable error by the
            // handler.
            gen.visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/ClassCastException");

            methodInfo.placeLabel(tryStart);
            switch (expression.getSingletonOperator()) {
                case Token.FEQ:
                    gen.loadArgOrLocal(item0Var);
                    gen.loadLocal(item1ConvertedVar);

                    gen.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
                    // tryEnd sits right after the call, so the jump that follows is outside the
                    // protected range.
                    methodInfo.placeLabel(tryEnd);

                    gen.goTo(end);
                    break;
                case Token.FNE:

                    gen.loadArgOrLocal(item0Var);
                    gen.loadLocal(item1ConvertedVar);
                    gen.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
                    // The range ends before the negation, so only the comparesEqual call is
                    // protected; not then turns equality into the != result.
                    methodInfo.placeLabel(tryEnd);

                    gen.not();
                    gen.goTo(end);
                    break;

                case Token.FGT:
                case Token.FGE:
                case Token.FLT:
                case Token.FLE:

                    gen.loadArgOrLocal(item0Var);
                    gen.loadLocal(item1ConvertedVar);
                    gen.invokeInstanceMethod(AtomicComparer.class, "compareAtomicValues", AtomicValue.class,
                                             AtomicValue.class);
                    methodInfo.placeLabel(tryEnd);
                    // compareAtomicValues returns an int whose sign is tested against zero, the
                    // same way as in the other ordering paths.
                    gen.ifZCmp(ValueComparisonCompiler.translateOperator(expression.getSingletonOperator()),
                            returnTrue.label());
                    gen.goTo(returnFalse);

                    break;
                default:
                    throw new UnsupportedOperationException("Unknown operator");
            }

            // TODO: this only has to be done if there is potential ambiguity. So we need more precise static checks.

            methodInfo.releaseLocal(checkTypesVar);
            // a ClassCastException from the comparer is reported as a non-comparable error
            methodInfo.placeLabel(handler);

            // The handler is entered with the caught exception on the stack. It is discarded, and
            // a non-comparable error built from both operands and the location is thrown instead.
            gen.pop();
            gen.loadArgOrLocal(item0Var);
            gen.loadLocal(item1ConvertedVar);
            gen.push(((Expression) expression).getLocation().getSystemId());
            gen.push(((Expression) expression).getLocation().getLineNumber());
            gen.invokeStaticMethod(Callback.class, "makeNonComparableException",
                                   AtomicValue.class, AtomicValue.class, String.class, int.class);
            gen.throwException();
            gen.goTo(end.label());
        }


    }

}

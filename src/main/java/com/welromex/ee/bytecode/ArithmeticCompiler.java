package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * A compiler which supports plus, minus etc.
 */
public class ArithmeticCompiler extends ToItemCompiler {


    /**
     * Leaves one AtomicValue reference on the stack: the result, or null when either operand is
     * empty. Both operands are evaluated left to right before any calculation, and how the
     * calculation is done depends on the expression's calculator.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ArithmeticExpression exp = (ArithmeticExpression)expression;

        visitAnnotation(compiler, "ArithmeticCompiler");

        // Every early exit for an empty operand jumps here with exactly one reference on the
        // stack, the same stack shape as the normal path.
        LabelInfo end = methodInfo.newLabel("endArith");

        // Process 1st operand

        compiler.compileToItem(exp.getLhsExpression());
        generator.checkClass(AtomicValue.class);

        visitAnnotation(compiler, "ArithmeticCompiler-doneArg-0");

        // Only an operand whose static cardinality allows zero gets a null test; an operand known
        // to be non-empty is assumed non-null.
        if (Cardinality.allowsZero(exp.getLhsExpression().getCardinality())) {
            // Return null if 1st argument is null
            LabelInfo notNull0 = methodInfo.newLabel("notNull0");
            // The dup keeps the operand for the non-null path, because ifNonNull consumes the copy
            // it tests.
            generator.dup();
            generator.ifNonNull(notNull0.label());
            generator.pop();
            generator.push((String)null);
            generator.goTo(end);

            methodInfo.placeLabel(notNull0);
        }

        // Process 2nd operand

        compiler.compileToItem(exp.getRhsExpression());
        generator.checkClass(AtomicValue.class);

        visitAnnotation(compiler, "ArithmeticCompiler-doneArg-1");

        if (Cardinality.allowsZero(exp.getRhsExpression().getCardinality())) {
            // Return null if 2nd argument is null
            LabelInfo notNull1 = methodInfo.newLabel("notNull1");
            generator.dup();
            generator.ifNonNull(notNull1.label());
            // Here the stack holds the lhs value and the null rhs. pop2 discards both single-slot
            // references before the null result is pushed, so the lhs is not left behind under the
            // result.
            generator.pop2();
            generator.pushNull();
            generator.goTo(end);

            methodInfo.placeLabel(notNull1);
        }

        visitLineNumber(compiler, generator, expression);

        Calculator calc = exp.getCalculator();

        // Look up a specialised compiler for this calculator, if one is registered
        Class<? extends CalculatorCompiler> myCalcCompiler = map(calc);

        if (myCalcCompiler != null) {

            CalculatorCompiler myCalc;

            try {
                // This needs an accessible no-argument constructor; a reflective failure becomes a
                // CannotCompileException at compile time. A fresh instance is made for each
                // expression because it is given this expression's compiler service and operands.
                myCalc = myCalcCompiler.newInstance();
            } catch(InstantiationException | IllegalAccessException e) {
                throw new CannotCompileException(expression, e.getMessage());
            }

            myCalc.setCompilerService(compiler);
            myCalc.setExpressions(exp.getLhsExpression(), exp.getRhsExpression());
            myCalc.compute(generator, expression.getLocation()); // Generate code that returns an AtomicValue

        } else {

            // With the calculator pushed above the operands, the stack is lhs, rhs, calc. dupX2
            // gives calc, lhs, rhs, calc, and pop drops the top copy, leaving calc, lhs, rhs. The
            // context then completes the receiver-plus-three-arguments shape that compute expects.
            allocateStatic(compiler, calc);
            generator.dupX2();
            generator.pop();
            compiler.generateGetContext();
            generator.invokeInstanceMethod(Calculator.class,
                    "compute", AtomicValue.class, AtomicValue.class, XPathContext.class);
        }

        methodInfo.placeLabel(end);

    }

    /**
     * Computes the result directly in a JVM primitive of the required class; string targets are
     * computed as doubles and then formatted. Any other required class is refused with
     * CannotCompileException.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression,
            Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();

        final ArithmeticExpression exp = (ArithmeticExpression) expression;
        visitAnnotation(compiler, "ArithmeticCompiler");
        ItemType lhsType = exp.getLhsExpression().getItemType();
        ItemType rhsType = exp.getRhsExpression().getItemType();

        if (requiredClass == String.class || requiredClass == UnicodeString.class) {

            // In this branch both operands are converted to double whatever their static types, so
            // integer and decimal operands are also combined as doubles.
            compiler.compileToItem(exp.getLhsExpression());
            generator.checkClass(NumericValue.class);
            generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            compiler.compileToItem(exp.getRhsExpression());
            generator.checkClass(NumericValue.class);
            generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            generateDoubleOperator(exp, generator);
            // doubleToString yields a UnicodeString, so only the String target needs the extra
            // toString call.
            generator.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);

            if (requiredClass == String.class) {
                generator.invokeInstanceMethod(UnicodeString.class, "toString");
            }

        } else if (requiredClass == double.class) {

            // An operand statically known to be xs:double is compiled straight to a primitive,
            // passing the caller's empty handling on. Any other operand is evaluated as an item
            // and converted with getDoubleValue.
            if (typeHierarchy.isSubType(lhsType, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), double.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getLhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            }

            // While the rhs is compiled, the lhs double already sits on the operand stack.
            // Recording it lets an empty rhs that jumps away discard that value first. The entry
            // is popped once the operator has consumed both operands, so the push and pop must
            // stay paired around the rhs.
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(double.class);
            }

            if(typeHierarchy.isSubType(rhsType, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), double.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getRhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            }

            generateDoubleOperator((ArithmeticExpression) expression, generator);

            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

        } else if (requiredClass == float.class) {

            if (typeHierarchy.isSubType(lhsType, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), float.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getLhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "getFloatValue");
            }

            if (!(onEmpty instanceof OnEmpty.ReturnNull)) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(float.class);
            }

            if(typeHierarchy.isSubType(rhsType, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), float.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getRhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "getFloatValue");
            }

            switch (((ArithmeticExpression) expression).getOperator()) {
                case Token.PLUS:
                    generator.math(Generator.ADD, Type.FLOAT_TYPE);
                    break;

                case Token.MINUS:
                    generator.math(Generator.SUB, Type.FLOAT_TYPE);
                    break;

                case Token.MULT:
                    generator.math(Generator.MUL, Type.FLOAT_TYPE);
                    break;

                case Token.DIV:
                    generator.math(Generator.DIV, Type.FLOAT_TYPE);
                    break;
                case Token.MOD:
                    generator.math(Generator.REM, Type.FLOAT_TYPE);
                    break;
                case Token.IDIV:
                    generator.math(Generator.DIV, Type.FLOAT_TYPE);
                    generator.cast(Type.FLOAT_TYPE, Type.LONG_TYPE);
                    generator.cast(Type.LONG_TYPE, Type.FLOAT_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }

            if (!(onEmpty instanceof OnEmpty.ReturnNull)) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

        } else if(requiredClass == long.class || requiredClass == int.class) {

            // Integer-typed operands compile straight to long, and the arithmetic is done in long
            // even when int is required.
            if (typeHierarchy.isSubType(lhsType, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), long.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getLhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "longValue");
            }

            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(long.class);
            }

            if(typeHierarchy.isSubType(rhsType, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), long.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getRhsExpression());
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "longValue");
            }

            switch (((ArithmeticExpression) expression).getOperator()) {
                case Token.PLUS:
                    generator.math(Generator.ADD, Type.LONG_TYPE);
                    break;

                case Token.MINUS:
                    generator.math(Generator.SUB, Type.LONG_TYPE);
                    break;

                case Token.MULT:
                    generator.math(Generator.MUL, Type.LONG_TYPE);
                    break;

                case Token.DIV:
                    generator.math(Generator.DIV, Type.LONG_TYPE);
                    break;
                // Java's remainder takes the sign of the dividend, so -7 mod 3 gives -1.
                case Token.MOD:
                    generator.math(Generator.REM, Type.LONG_TYPE);
                    break;
                case Token.IDIV:
                    generator.math(Generator.DIV, Type.LONG_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }

            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

            // Narrowing keeps only the low 32 bits: a long result of 3000000000 becomes
            // -1294967296. The long arithmetic itself wraps silently on overflow.
            if(requiredClass == int.class) {
                generator.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }
        } else {
            throw new CannotCompileException();
        }
    }

    /**
     * Emits the double operation on the two doubles on top of the stack. An operator outside
     * the six arithmetic tokens is refused at compile time.
     */
    private void generateDoubleOperator(ArithmeticExpression expression, Generator generator) throws CannotCompileException {
        switch(expression.getOperator()) {
            case Token.PLUS:
                generator.math(Generator.ADD, Type.DOUBLE_TYPE);
                break;

            case Token.MINUS:
                generator.math(Generator.SUB, Type.DOUBLE_TYPE);
                break;

            case Token.MULT:
                generator.math(Generator.MUL, Type.DOUBLE_TYPE);
                break;

            case Token.DIV:
                generator.math(Generator.DIV, Type.DOUBLE_TYPE);
                break;
            case Token.MOD:
                generator.math(Generator.REM, Type.DOUBLE_TYPE);
                break;
            case Token.IDIV:
                generator.math(Generator.DIV, Type.DOUBLE_TYPE);
                generator.cast(Type.DOUBLE_TYPE, Type.LONG_TYPE);
                generator.cast(Type.LONG_TYPE, Type.DOUBLE_TYPE);
                break;
            default:
                throw new CannotCompileException();
        }
    }

// Static stuff below here ===================================

    public static Map<Class<? extends Calculator>, Class<? extends CalculatorCompiler>> map =
        new ConcurrentHashMap<>(60);

    static {
        // The table is filled once, in the class initialiser, with fewer entries than the initial
        // capacity of 60. A calculator class absent from it is compiled through the generic
        // Calculator.compute call.
        synchronized (ArithmeticCompiler.class) {
            def(Calculator.IntegerPlusInteger.class,   CalculatorCompiler.IntegerPlusInteger.class);
            def(Calculator.IntegerMinusInteger.class,  CalculatorCompiler.IntegerMinusInteger.class);
            def(Calculator.IntegerTimesInteger.class, CalculatorCompiler.IntegerTimesInteger.class);
            def(Calculator.IntegerDivInteger.class,   CalculatorCompiler.IntegerDivInteger.class);
            def(Calculator.IntegerModInteger.class,   CalculatorCompiler.IntegerModInteger.class);
            def(Calculator.IntegerIdivInteger.class,   CalculatorCompiler.IntegerIdivInteger.class);
            def(Calculator.AnyPlusAny.class,   CalculatorCompiler.AnyPlusAny.class);
            def(Calculator.AnyMinusAny.class,  CalculatorCompiler.AnyMinusAny.class);
            def(Calculator.AnyTimesAny.class, CalculatorCompiler.AnyTimesAny.class);
            def(Calculator.AnyDivAny.class,   CalculatorCompiler.AnyDivAny.class);
            def(Calculator.AnyModAny.class,   CalculatorCompiler.AnyModAny.class);
            def(Calculator.AnyIdivAny.class,   CalculatorCompiler.AnyIdivAny.class);

            def(Calculator.DoublePlusDouble.class,   CalculatorCompiler.DoublePlusDouble.class);
            def(Calculator.DoubleMinusDouble.class,  CalculatorCompiler.DoubleMinusDouble.class);
            def(Calculator.DoubleTimesDouble.class,  CalculatorCompiler.DoubleTimesDouble.class);
            def(Calculator.DoubleModDouble.class, CalculatorCompiler.DoubleModDouble.class);
            def(Calculator.DoubleDivDouble.class,   CalculatorCompiler.DoubleDivDouble.class);

            def(Calculator.DecimalPlusDecimal.class,   CalculatorCompiler.DecimalPlusDecimal.class);
            def(Calculator.DecimalMinusDecimal.class,  CalculatorCompiler.DecimalMinusDecimal.class);
            def(Calculator.DecimalTimesDecimal.class,  CalculatorCompiler.DecimalTimesDecimal.class);
            def(Calculator.DecimalDivDecimal.class, CalculatorCompiler.DecimalDivDecimal.class);
            def(Calculator.DecimalModDecimal.class, CalculatorCompiler.DecimalModDecimal.class);
            def(Calculator.DecimalIdivDecimal.class, CalculatorCompiler.DecimalIdivDecimal.class);

            def(Calculator.FloatPlusFloat.class,   CalculatorCompiler.FloatPlusFloat.class);
            def(Calculator.FloatMinusFloat.class,  CalculatorCompiler.FloatMinusFloat.class);
            def(Calculator.FloatTimesFloat.class, CalculatorCompiler.FloatTimesFloat.class);
            def(Calculator.FloatDivFloat.class,   CalculatorCompiler.FloatDivFloat.class);
            def(Calculator.FloatModFloat.class,   CalculatorCompiler.FloatModFloat.class);
            def(Calculator.FloatIdivFloat.class,   CalculatorCompiler.FloatIdivFloat.class);
        }
    }

    /**
     * Returns null when no specialised compiler is registered for the calculator's class.
     */
    public static Class<? extends CalculatorCompiler> map(Calculator calc) {
        return map.get(calc.getClass());
    }

    private static void def(Class<? extends Calculator> calcClass,
                            Class<? extends CalculatorCompiler> calcCompilerClass) {
        // A second registration for the same calculator class replaces the first.
        map.put(calcClass, calcCompilerClass);
    }
}

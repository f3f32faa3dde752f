/*
 * Generates bytecode for fn:number, either as a primitive double or as a DoubleValue item.
 * compileFromPrimitive handles arguments whose static primitive type is a non-empty boolean,
 * double, float, an integer within long range, string or untypedAtomic: it compiles the argument
 * to a primitive, converts it to double and sends an empty argument to a shared NaN label. When it
 * declines, compileToItem evaluates the argument as an item and tests its runtime class in turn,
 * with each branch producing a DoubleValue and jumping to a common return label, while
 * compileToPrimitive defers to the inherited implementation.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Handles generation of bytecode for the fn:number() function.
 */
public class NumberFnCompiler extends ToItemCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler,
                                   Expression expression,
                                   Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        // Only a double result is supported; any other requiredClass is rejected at compile time.
        if (requiredClass != double.class) {
            throw new IllegalArgumentException();
        }
        visitAnnotation(compiler, "NumberFn-Dbl");
        boolean compiled = compileFromPrimitive(compiler, ((SystemFunctionCall) expression).getArg(0));
        if (!compiled) {
            // compileFromPrimitive emits no stack code when it returns false, so the inherited
            // path starts from a clean stack.
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Compile the fn:number() function from the primitive value
     *
     * @param compiler The compiler service
     * @param arg      The argument expression of the call to fn:number()
     * @return true if we succeeded in compiling, false if would have to do so using an atomic value
     * @throws CannotCompileException if the bytecode generation fails
     */
    private boolean compileFromPrimitive(CompilerService compiler, Expression arg) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int type = arg.getItemType().getPrimitiveType();
        // This flag matters only for booleans: the boolean branch has no empty handling, so a
        // possibly empty boolean is left to the fallback path.
        boolean allowEmpty = Cardinality.allowsZero(arg.getCardinality());
        visitAnnotation(compiler, "NumberFn");
        LabelInfo exit = methodInfo.newLabel("exit");
        LabelInfo returnNaN = methodInfo.newLabel("returnNaN");
        // Every primitive branch except the boolean one uses this policy, so an empty argument
        // jumps to returnNaN and yields Double.NaN.
        OnEmpty.UnwindAndJump onEmptyReturnNaN = new OnEmpty.UnwindAndJump(returnNaN);
        boolean compiled = true;
        if ((type == StandardNames.XS_BOOLEAN) && !allowEmpty) {
            compiler.compileToBoolean( arg);
            // compileToBoolean leaves 0 or 1 as an int, which widens to 0.0 for false and 1.0 for
            // true.
            ga.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
        } else if (type == StandardNames.XS_DOUBLE) {
            compiler.compileToPrimitive(arg, double.class, onEmptyReturnNaN);
        } else if (type == StandardNames.XS_FLOAT) {
            compiler.compileToPrimitive(arg, float.class, onEmptyReturnNaN);
            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        } else if (type == StandardNames.XS_INTEGER && compiler.isInRangeForLong(arg)) {
            compiler.compileToPrimitive(arg, long.class, onEmptyReturnNaN);
            ga.cast(Type.LONG_TYPE, Type.DOUBLE_TYPE);
        } else if (type == StandardNames.XS_STRING || type == StandardNames.XS_UNTYPED_ATOMIC) {
            compiler.compileToPrimitive(arg, UnicodeString.class, onEmptyReturnNaN);
            StringToDouble s2d = compiler.getConfiguration().getConversionRules().getStringToDoubleConverter();
            allocateStatic(compiler, s2d);
            // The converter is pushed after the string, so swapping them gives the (converter,
            // string) order that stringToNumberOrNaN expects.
            ga.swap();
            ga.invokeStaticMethod(Callback.class, "stringToNumberOrNaN", StringToDouble.class, UnicodeString.class);
        } else {
            compiled = false;
        }
        // The normal result jumps over the NaN push, and code that jumped to returnNaN falls
        // through to exit, so either way one double is left on the stack.
        if (compiled) {
            ga.goTo(exit);
            methodInfo.placeLabel(returnNaN);
            ga.push(Double.NaN);
            methodInfo.placeLabel(exit);
        }
        return compiled;
    }

    @Override
    public void compileToItem(CompilerService compiler,
                              Expression expression) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "NumberFn-Item");
        Expression arg = ((SystemFunctionCall) expression).getArg(0);
        boolean compiled = compileFromPrimitive(compiler, arg);
        if (compiled) {
            // Boxes the primitive double from the fast path into a DoubleValue item.
            ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
            return;
        }
        LabelInfo numberFnReturn = methodInfo.newLabel("numberFnReturn");
        compiler.compileToItem(arg);
        // The item is kept in a local because each runtime type test below reloads it; the local
        // is released at the common return label.
        int valueVar = methodInfo.allocateLocal(Item.class);
        ga.storeLocal(valueVar);
        // A null item stands for the empty sequence and gives DoubleValue.NaN; the test is emitted
        // only when the argument's cardinality allows zero.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo nonNull = methodInfo.newLabel("nonNull");
            ga.loadLocal(valueVar);
            ga.ifNonNull(nonNull.label());
            ga.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(nonNull);
        }
        ItemType type = arg.getItemType();

        // Each runtime test is emitted only if the static type can overlap the tested type; for
        // example, a static xs:string skips the boolean, double and numeric tests.
        if (th.relationship(type, BuiltInAtomicType.BOOLEAN) != Affinity.DISJOINT) {
            LabelInfo nonBoolean = methodInfo.newLabel("nonBoolean");
            ga.loadLocal(valueVar);
            ga.ifNotInstance(BooleanValue.class, nonBoolean);
            ga.newInstance(DoubleValue.class);
            ga.dup();
            ga.loadLocal(valueVar);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            ga.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
            ga.invokeConstructor(DoubleValue.class, double.class);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(nonBoolean);
        }

        // A DoubleValue is returned as is, and because this test comes before the general numeric
        // one it is reused rather than rebuilt.
        if (th.relationship(type, BuiltInAtomicType.DOUBLE) != Affinity.DISJOINT) {
            LabelInfo nonDouble = methodInfo.newLabel("nonDouble");
            ga.loadLocal(valueVar);
            ga.ifNotInstance(DoubleValue.class, nonDouble);
            ga.loadLocal(valueVar);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(nonDouble);
        }

        // Other numeric values are rebuilt through getDoubleValue, so an integer 3 becomes the
        // double 3.0.
        if (th.relationship(type, NumericType.getInstance()) != Affinity.DISJOINT) {
            LabelInfo nonNumeric = methodInfo.newLabel("nonNumeric");
            ga.loadLocal(valueVar);
            ga.ifNotInstance(NumericValue.class, nonNumeric);
            ga.newInstance(DoubleValue.class);
            ga.dup();
            ga.loadLocal(valueVar);
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            ga.invokeConstructor(DoubleValue.class, double.class);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(nonNumeric);
        }

        if (th.relationship(type, BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
                th.relationship(type, BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT) {
            LabelInfo nonString = methodInfo.newLabel("nonString");
            ga.loadLocal(valueVar);
            ga.ifNotInstance(StringValue.class, nonString);
            ga.loadLocal(valueVar);
            // An xs:anyURI is a StringValue too, so it is sent to the default branch and gives
            // NaN.
            ga.ifInstance(AnyURIValue.class, nonString);
            allocateStatic(compiler, BuiltInAtomicType.DOUBLE.getStringConverter(compiler.getConfiguration().getConversionRules()));
            ga.loadLocal(valueVar);
            ga.checkClass(AtomicValue.class);
            // The converter returns either a DoubleValue or a ValidationFailure: "1e2" yields
            // 100.0, while a string that is not a valid xs:double lexical form is turned into NaN
            // just below.
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            ga.dup();
            LabelInfo notFailure = methodInfo.newLabel("notFailure");
            ga.ifNotInstance(ValidationFailure.class, notFailure);
            ga.pop();
            ga.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(notFailure);
            ga.checkClass(DoubleValue.class);
            ga.goTo(numberFnReturn);
            methodInfo.placeLabel(nonString);
        }

        // default
        ga.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);

        // Every branch and the default arrive here with exactly one DoubleValue on the stack.
        methodInfo.placeLabel(numberFnReturn);
        methodInfo.releaseLocal(valueVar);
    }

}

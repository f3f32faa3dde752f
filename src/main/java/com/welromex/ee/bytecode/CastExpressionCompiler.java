/*
 * Generates bytecode for a Saxon cast expression by picking a converter for the pair of source
 * primitive type and target type, then handing code generation to that converter. Both compile
 * methods read the base expression's static item type and the cast's target type and pass them to
 * getConverterCompiler. That method is a pure lookup that returns a new converter on every call.
 * When compiling to a primitive, a generic converter means no specialised conversion exists for
 * the pair, so the inherited compileToPrimitive is used instead.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.converter.AnyTypeToStringConverterCompiler;
import com.welromex.ee.bytecode.converter.BooleanToDoubleCompiler;
import com.welromex.ee.bytecode.converter.BooleanToFloatCompiler;
import com.welromex.ee.bytecode.converter.BooleanToIntegerCompiler;
import com.welromex.ee.bytecode.converter.BooleanToStringCompiler;
import com.welromex.ee.bytecode.converter.BooleanToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.ConverterCompiler;
import com.welromex.ee.bytecode.converter.DoubleToBooleanCompiler;
import com.welromex.ee.bytecode.converter.DoubleToFloatCompiler;
import com.welromex.ee.bytecode.converter.DoubleToIntegerCompiler;
import com.welromex.ee.bytecode.converter.DoubleToStringCompiler;
import com.welromex.ee.bytecode.converter.DoubleToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.FloatToBooleanCompiler;
import com.welromex.ee.bytecode.converter.FloatToDoubleCompiler;
import com.welromex.ee.bytecode.converter.FloatToIntegerCompiler;
import com.welromex.ee.bytecode.converter.FloatToStringCompiler;
import com.welromex.ee.bytecode.converter.FloatToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.IntegerToBooleanCompiler;
import com.welromex.ee.bytecode.converter.IntegerToDoubleCompiler;
import com.welromex.ee.bytecode.converter.IntegerToFloatCompiler;
import com.welromex.ee.bytecode.converter.IntegerToStringCompiler;
import com.welromex.ee.bytecode.converter.IntegerToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.StringToBooleanCompiler;
import com.welromex.ee.bytecode.converter.StringToDoubleCompiler;
import com.welromex.ee.bytecode.converter.StringToFloatCompiler;
import com.welromex.ee.bytecode.converter.StringToIntegerCompiler;
import com.welromex.ee.bytecode.converter.StringToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.PlainType;

/**
 * Compiler for the Saxon CastExpression class
 */
public class CastExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Expression base = ((CastExpression) expression).getBaseExpression();
        final AtomicType targetType = ((CastExpression) expression).getTargetType();
        visitAnnotation(compiler, "CastExpression-Item");
        // The base's static item type is assumed to be a PlainType; any other ItemType makes this
        // cast throw ClassCastException during compilation.
        PlainType sourceType = (PlainType) base.getItemType();
        ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);
        // The converter gets the whole cast expression, not just the base, so it has both the
        // operand and the target type.
        converterCompiler.compileToItem(compiler, expression);
    }

    /**
     * Compile to a primitive Java type
     *
     * @param compiler      the compilerService
     * @param expression    the expression to be compiled
     * @param requiredClass the Java class of the primitive type required
     * @param onEmpty       tells what to do in the case of an empty sequence.
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToPrimitive(
            CompilerService compiler, Expression expression,
            Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        final Expression base = cast.getBaseExpression();
        final AtomicType targetType = cast.getTargetType();

        PlainType sourceType = (PlainType) base.getItemType();
        visitAnnotation(compiler, "CastExpression-Primitive");
        ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);
        // A generic converter marks a pair with no specialised path. For example, a target of
        // xs:int has a fingerprint outside the outer switch, so it hits the default and takes the
        // inherited route.
        if (converterCompiler instanceof ConverterCompiler.GenericConverterCompiler) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        } else {
            converterCompiler.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Looks up the converter with an outer switch on the target and an inner switch on the source,
     * each returning a fresh instance. A source that is plain but not atomic skips the lookup and
     * gets the generic converter.
     */
    public static ConverterCompiler getConverterCompiler(final PlainType sourceType, final AtomicType targetType) throws CannotCompileException {
        if (sourceType.isAtomicType()) {
            // The target is matched by its own fingerprint, so only the exact built-in types
            // listed get a specialised converter. The source is matched by its primitive type
            // instead.
            final int tt = targetType.getFingerprint();
            final int st = sourceType.getPrimitiveType();
            // Every inner switch returns on every branch, including its default, so control never
            // falls through from one target case into the next despite the missing breaks.
            switch (tt) {
                case StandardNames.XS_BOOLEAN: {
                    switch (st) {
                        case StandardNames.XS_DOUBLE:
                            return new DoubleToBooleanCompiler();
                        case StandardNames.XS_FLOAT:
                            return new FloatToBooleanCompiler();
                        case StandardNames.XS_INTEGER:
                            return new IntegerToBooleanCompiler();
                        case StandardNames.XS_STRING:
                        // String and untypedAtomic sources share one converter for this target. A
                        // boolean source reaches the default and is handled generically.
                        case StandardNames.XS_UNTYPED_ATOMIC:
                            return new StringToBooleanCompiler();
                        default:
                            return new ConverterCompiler.GenericConverterCompiler();

                    }
                }

                case StandardNames.XS_STRING: {
                    switch (st) {
                        case StandardNames.XS_DOUBLE:
                            return new DoubleToStringCompiler();
                        case StandardNames.XS_FLOAT:
                            return new FloatToStringCompiler();
                        case StandardNames.XS_INTEGER:
                            return new IntegerToStringCompiler();
                        case StandardNames.XS_BOOLEAN:
                            return new BooleanToStringCompiler();
                        default:
                            // Unlike the other targets, the default here is a converter that
                            // accepts any atomic source, so a cast to xs:string never yields the
                            // generic converter. It also covers string and untypedAtomic sources.
                            return new AnyTypeToStringConverterCompiler();
                    }
                }

                // For an untypedAtomic target, the string source has its own converter, while an
                // untypedAtomic source falls to the generic default.
                case StandardNames.XS_UNTYPED_ATOMIC: {
                    switch (st) {
                        case StandardNames.XS_FLOAT:
                            return new FloatToUntypedAtomicCompiler();
                        case StandardNames.XS_DOUBLE:
                            return new DoubleToUntypedAtomicCompiler();
                        case StandardNames.XS_INTEGER:
                            return new IntegerToUntypedAtomicCompiler();
                        case StandardNames.XS_BOOLEAN:
                            return new BooleanToUntypedAtomicCompiler();
                        case StandardNames.XS_STRING:
                            return new StringToUntypedAtomicCompiler();
                        default:
                            return new ConverterCompiler.GenericConverterCompiler();
                    }
                }

                case StandardNames.XS_INTEGER: {
                    switch (st) {
                        case StandardNames.XS_FLOAT:
                            return new FloatToIntegerCompiler();
                        case StandardNames.XS_DOUBLE:
                            return new DoubleToIntegerCompiler();
                        case StandardNames.XS_BOOLEAN:
                            return new BooleanToIntegerCompiler();
                        case StandardNames.XS_STRING:
                        // Text sources of either kind are parsed by the same string-to-integer
                        // converter. An integer source reaches the generic default.
                        case StandardNames.XS_UNTYPED_ATOMIC:
                            return new StringToIntegerCompiler();
                        default:
                            return new ConverterCompiler.GenericConverterCompiler();

                    }
                }

                case StandardNames.XS_DOUBLE: {
                    switch (st) {
                        case StandardNames.XS_INTEGER:
                            return new IntegerToDoubleCompiler();
                        case StandardNames.XS_FLOAT:
                            return new FloatToDoubleCompiler();
                        case StandardNames.XS_BOOLEAN:
                            return new BooleanToDoubleCompiler();
                        // Double and float targets handle untypedAtomic exactly like string. A
                        // source already of the target type goes to the generic default.
                        case StandardNames.XS_UNTYPED_ATOMIC:
                        case StandardNames.XS_STRING:
                            return new StringToDoubleCompiler();
                        default:
                            return new ConverterCompiler.GenericConverterCompiler();
                    }
                }

                case StandardNames.XS_FLOAT: {
                    switch (st) {
                        case StandardNames.XS_INTEGER:
                            return new IntegerToFloatCompiler();
                        case StandardNames.XS_DOUBLE:
                            return new DoubleToFloatCompiler();
                        case StandardNames.XS_BOOLEAN:
                            return new BooleanToFloatCompiler();
                        case StandardNames.XS_UNTYPED_ATOMIC:
                        case StandardNames.XS_STRING:
                            return new StringToFloatCompiler();
                        default:
                            return new ConverterCompiler.GenericConverterCompiler();
                    }
                }

                // other target types use the generic converter

                default:
                    return new ConverterCompiler.GenericConverterCompiler();
            }
        } else {
            // A non-atomic plain source type, such as a union, always gets the generic converter,
            // whatever the target.
            return new ConverterCompiler.GenericConverterCompiler();
        }
    }
}

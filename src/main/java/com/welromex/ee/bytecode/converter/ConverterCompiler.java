/*
 * Base for the code generators that compile CastExpression conversions in two forms. compileToItem
 * leaves an item on the stack, or null for an empty result. compileToPrimitive leaves a Java value
 * of a requested class, and by default refuses with CannotCompileException. Two shared helpers
 * push a cast operand either as a checked item or as a JVM boolean, sending an empty operand to an
 * OnEmpty handler. GenericConverterCompiler covers any atomic target by calling a Saxon Converter
 * at run time, either one fixed at compile time or one looked up from the configuration's
 * ConversionRules.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

public abstract class ConverterCompiler {

    /**
     * Generate Java code for a converter.
     *
     * @throws CannotCompileException if compiler cannot handle this
     *  Expression type.
     */
    public abstract void compileToItem(CompilerService compiler,
            Expression inputExpression) throws CannotCompileException;

    /**
     * Only subclasses that override this support the primitive form; everything else reports that
     * it cannot compile.
     */
    public void compileToPrimitive(CompilerService compiler,
            Expression inputExpression, Class<?> requiredType, OnEmpty onEmpty)
            throws CannotCompileException {
        throw new CannotCompileException();
    }

    /**
     * Push the operand of a cast as an item of the given class. Where the cast allows empty, the
     * onEmpty is an UnwindAndJump, and an empty operand takes it.
     */
    protected static void compileOperandItem(CompilerService compiler, Expression from, boolean allowsZero,
                                             OnEmpty onEmpty, Class<?> itemClass) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The operand item is left on the stack, with null standing for an empty sequence.
        compiler.compileToItem(from);
        if (allowsZero) {
            LabelInfo notNull = methodInfo.newLabel("notNullOperand");
            // The duplicate is consumed by the null test. A non-null item skips to notNullOperand,
            // while a null one passes through the code handleEmptyStringResult emits for onEmpty.
            generator.dup();
            generator.ifNonNull(notNull.label());
            ExpressionCompiler.handleEmptyStringResult(onEmpty, generator, methodInfo, null);
            methodInfo.placeLabel(notNull);
        }
        // The checkcast lets the caller invoke methods of itemClass on the item without failing
        // bytecode verification.
        generator.checkClass(itemClass);
    }

    /**
     * Push the boolean value of the operand of a cast from xs:boolean. Where the cast allows
     * empty, an empty operand takes the onEmpty jump instead of counting as false.
     */
    protected static void compileBooleanOperand(CompilerService compiler, Expression from, boolean allowsZero,
                                                OnEmpty onEmpty) throws CannotCompileException {
        // A cast that may be empty needs the item so that null can be detected, then unboxes it
        // with getBooleanValue. Otherwise compileToBoolean produces the boolean directly and
        // onEmpty is unused.
        if (allowsZero) {
            compileOperandItem(compiler, from, true, onEmpty, BooleanValue.class);
            compiler.getCurrentGenerator().invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
        } else {
            compiler.compileToBoolean(from);
        }
    }

    /**
     * Default ConverterCompiler for conversions to arbitrary atomic types.
     */
    public static class GenericConverterCompiler extends ConverterCompiler {

        @Override
        public void compileToPrimitive(CompilerService compiler, Expression inputExpression, Class requiredType, OnEmpty onEmpty) throws CannotCompileException {
            // This compiler has no primitive form; callers get an UnsupportedOperationException
            // rather than CannotCompileException.
            throw new UnsupportedOperationException("compileToPrimitive for generic target type");
        }

        @Override
        public void compileToItem(CompilerService compiler,
                Expression inputExpression) throws CannotCompileException {
            final CastExpression arg = (CastExpression)inputExpression;
            Expression from = arg.getBaseExpression();
            AtomicType targetType = arg.getTargetType();
            Converter converter = arg.getConverter();
            // if 'converter' is non-null, then it is a converter for
            // this specific type
            Generator generator = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

            ExpressionCompiler.visitAnnotation(compiler,"GenericConverterCompiler-Item");
            ExpressionCompiler.visitLineNumber(compiler, generator, inputExpression);

            LabelInfo endOfCastLabel = methodInfo.newLabel("endCast");
            LabelInfo notNullLabel = methodInfo.newLabel("notNull");

            compiler.compileToItem(from);

            generator.dup();
            generator.ifNonNull(notNullLabel.label());

            // The operand's null is replaced by a null constant, so the empty path reaches endCast
            // with a single null as the cast result.
            generator.pop();
            generator.push((String)null);

            generator.goTo(endOfCastLabel);

            methodInfo.placeLabel(notNullLabel);

            generator.checkClass(AtomicValue.class);

            // The checked value is kept in a local so it can be reloaded after the converter is
            // pushed, and so the error message can show it.
            int atomicVarSlot = methodInfo.allocateLocal(AtomicValue.class);

            generator.storeLocal(atomicVarSlot);

            // With no converter fixed at compile time, one is chosen at run time from the value's
            // primitive type and the target type.
            if (converter == null) {

                LabelInfo converterPresentLabel = methodInfo.newLabel("weHaveAConverter");

                ConversionRules conversionRules = compiler.getConfiguration().getConversionRules();

                // The configuration's conversion rules are pushed as the receiver of the
                // getConverter call.
                ExpressionCompiler.allocateStatic(compiler, conversionRules);

                // now: CONVERSIONRULES, ..., FROMVALUE

                generator.loadLocal(atomicVarSlot);

                // call getPrimitiveType

                generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");

                // now CONVERSIONRULES, ..., primitive type of FROMVALUE

                ExpressionCompiler.allocateStatic(compiler, targetType);

                // now CONVERSIONRULES, ..., primitive type of FROMVALUE, target type

                // call getConverter

                generator.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);

                // if(TARGETCONVERTER == NULL) throw error
                generator.dup();
                // A null converter means this source type cannot be cast to the target. The null
                // is popped and an XPTY0004 error is raised, with the value held in the local
                // filling the {$1} placeholder of the message.
                generator.ifNonNull(converterPresentLabel.label());
                generator.pop(); // remove the null...

                compiler.generateParameterizedDynamicError(
                        new MessageTemplate(generator,
                                "Casting {$1} to " + targetType + " is not permitted",
                                atomicVarSlot),
                            "XPTY0004", from.getLocation(), true);

                // all code paths converge... the required converter is the top of the stack

                methodInfo.placeLabel(converterPresentLabel);

                // Only when the cast carries a namespace resolver is it attached to the looked-up
                // converter; a converter fixed at compile time is used as it is.
                if (((CastExpression) inputExpression).getNamespaceResolver() != null) {
                    ExpressionCompiler.allocateStatic(compiler, ((CastExpression) inputExpression).getNamespaceResolver());
                    generator.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
                }
            } else {
                ExpressionCompiler.allocateStatic(compiler, converter);
            }

            // The saved value becomes the argument of Converter.convert, whose receiver is the
            // converter already on the stack.
            generator.loadLocal(atomicVarSlot);

            generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);

            // A converter known at compile time to always succeed returns the atomic value itself,
            // so a checkcast suffices. Otherwise the result is a ConversionResult, which asAtomic
            // turns into an atomic value.
            if (converter != null && converter.isAlwaysSuccessful()) {
                generator.checkClass(AtomicValue.class);
            } else {
                generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            }

            // The empty path and the conversion path meet here with one value each; the local is
            // then released for reuse.
            methodInfo.placeLabel(endOfCastLabel);
            methodInfo.releaseLocal(atomicVarSlot);
        }
    }
}

package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

/**
 * A compiler agent processing the casting of an atomic sequence
 */

public class AtomicSequenceConverterCompiler extends ToIteratorCompiler {

    public AtomicSequenceConverterCompiler() {
    }

    /**
     * Leaves one reference on the stack: the converted AtomicValue, or null if the operand is
     * empty.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {

        Expression operand = ((AtomicSequenceConverter)expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter)expression).getConverter();
        // When static typing has not fixed the converter, one is allocated now, at compile time,
        // from the configuration, so the generated code does not choose one at run time.
        if (converter == null) {
            // not known statically
            converter = ((AtomicSequenceConverter)expression).allocateConverter(
                compiler.getConfiguration(), false);
        }
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");

        visitLineNumber(compiler, generator, expression);

        LabelInfo end = methodInfo.newLabel("endASC");

        // Evaluate Operand to get value

        compiler.compileToItem(operand);
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");
        if (Cardinality.allowsZero(operand.getCardinality())) {
            // 0 or 1 lhs values
            LabelInfo notNull = methodInfo.newLabel("notNullASC");
            generator.dup();
            generator.ifNonNull(notNull.label());
            generator.pop();
            generator.pushNull();
            generator.goTo(end);

            methodInfo.placeLabel(notNull);
        }

        // Conversion to string needs no converter object: the item's string value is wrapped
        // directly as a StringValue.
        if(converter instanceof Converter.ToStringConverter) {
            generator.invokeInstanceMethod(Item.class, "getUnicodeStringValue");
            generator.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
        } else {
            allocateStatic(compiler, converter);
            // The converter is pushed above the item, and swap puts this receiver beneath its
            // argument, as the instance call requires.
            generator.swap();
            generator.checkClass(AtomicValue.class);
            generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }

        methodInfo.placeLabel(end);

    }

    /**
     * Only String and UnicodeString targets are specialised here; all other targets fall back to
     * the superclass.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        if(requiredClass == String.class || requiredClass == UnicodeString.class) {
            Expression operand = ((AtomicSequenceConverter)expression).getBaseExpression();
            Generator generator = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");

            visitLineNumber(compiler, generator, expression);

            int operandType = operand.getItemType().getPrimitiveType();

            OnEmpty innerOnEmpty = onEmpty;
            // Local empty handling is needed only when the operand may be empty and the caller has
            // not already supplied a jump target. With an UnwindAndJump, the caller's target is
            // passed straight through.
            boolean needToHandleEmpty = Cardinality.allowsZero(operand.getCardinality()) && !(innerOnEmpty instanceof OnEmpty.UnwindAndJump);
            LabelInfo handleEmpty = needToHandleEmpty ? methodInfo.newLabel("handleEmpty") : null;


            // An integer known to fit an int takes the cheaper int path, and one that fits a long
            // takes the long path. Any wider integer reaches the generic branch at the end.
            if(operandType == StandardNames.XS_INTEGER && compiler.isInRangeForInt(operand)) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, int.class, innerOnEmpty);
                generator.invokeStaticMethod(Integer.class, "toString", int.class);
                if (requiredClass == UnicodeString.class) {
                    generator.invokeStaticMethod(BMPString.class, "of", String.class);
                }
                postpareForEmptiness(onEmpty, generator, methodInfo, needToHandleEmpty, handleEmpty);

            } else if(operandType == StandardNames.XS_INTEGER && compiler.isInRangeForLong(operand)) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, long.class, innerOnEmpty);
                generator.invokeStaticMethod(Long.class, "toString", long.class);
                if (requiredClass == UnicodeString.class) {
                    generator.invokeStaticMethod(BMPString.class, "of", String.class);
                }
                postpareForEmptiness(onEmpty, generator, methodInfo, needToHandleEmpty, handleEmpty);
            } else if(operandType == StandardNames.XS_DOUBLE) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, double.class, innerOnEmpty);
                generator.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
                if (requiredClass == String.class) {
                    generator.invokeInstanceMethod(UnicodeString.class, "toString");
                }
                postpareForEmptiness(onEmpty, generator, methodInfo, needToHandleEmpty, handleEmpty);
            } else if(operandType == StandardNames.XS_FLOAT) {
                 innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, float.class, innerOnEmpty);
                generator.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
                if (requiredClass == String.class) {
                    generator.invokeInstanceMethod(UnicodeString.class, "toString");
                }
                postpareForEmptiness(onEmpty, generator, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_STRING || operandType == StandardNames.XS_UNTYPED_ATOMIC) {
                compiler.compileToPrimitive(operand, requiredClass, onEmpty);
            } else {

                LabelInfo end = methodInfo.newLabel("endASC");

                compiler.compileToItem(operand);
                visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Primitive-Returned");
                if (Cardinality.allowsZero(operand.getCardinality())) {
                    // 0 or 1 lhs values
                    LabelInfo notNull = methodInfo.newLabel("notNullASC");
                    generator.dup();
                    generator.ifNonNull(notNull.label());
                    handleEmptyStringResult(onEmpty, generator, methodInfo, end);

                    methodInfo.placeLabel(notNull);
                }

                // String and UnicodeString targets read different accessors, so no further
                // conversion is needed after this call.
                generator.invokeInstanceMethod(Item.class, requiredClass == String.class ? "getStringValue" : "getUnicodeStringValue");

                methodInfo.placeLabel(end);

            }

        } else {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Returns the OnEmpty to hand to the operand: a jump to handleEmpty when local handling is
     * needed, otherwise the caller's own.
     */
    private OnEmpty prepareForEmptiness(OnEmpty currentOnEmpty, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if(needToHandleEmpty) {
            return new OnEmpty.UnwindAndJump(handleEmpty);
        } else {
            return currentOnEmpty;
        }
    }

    /**
     * Emits the landing code for the jump set up by prepareForEmptiness. A goto skips it on the
     * normal path, so both paths meet at exit with one value on the stack. The value pushed
     * follows the caller's OnEmpty. Any kind other than the three listed raises an AssertionError
     * at compile time; UnwindAndJump never reaches this point because needToHandleEmpty excludes
     * it.
     */
    private void postpareForEmptiness(OnEmpty onEmpty, Generator generator, GeneratedMethodInfo methodInfo, boolean needToHandleEmpty,
                                      LabelInfo handleEmpty) {
        if(needToHandleEmpty) {
            LabelInfo exit = methodInfo.newLabel("exit");
            generator.goTo(exit);
            methodInfo.placeLabel(handleEmpty);
            if(onEmpty instanceof OnEmpty.ReturnEmptyString) {
                generator.push("");
            } else if(onEmpty instanceof OnEmpty.ReturnEmptyUnicodeString) {
                generator.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");
            } else if(onEmpty instanceof OnEmpty.ReturnNull) {
                generator.pushNull();
            } else {
                throw new AssertionError();
            }
            methodInfo.placeLabel(exit);
        }
    }

    /**
     * Builds an ItemMappingIterator over the operand's iterator. The new/dup pair leaves one
     * reference for the constructor to initialise and one as the result.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Expression operand = ((AtomicSequenceConverter)expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter)expression).getConverter();
        if (converter == null) {
            // not known statically
            converter = ((AtomicSequenceConverter)expression).allocateConverter(
                compiler.getConfiguration(), false);
        }
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Itr");
        // This is an identity test: only the shared ToStringConverter instance takes the static
        // mapper. Any other converter, including another ToStringConverter, goes through a mapping
        // function built around it.
        if(converter == Converter.ToStringConverter.INSTANCE) {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-string");
            generator.newInstance(Type.getType(ItemMappingIterator.class));
            generator.dup();
            compiler.compileToIterator(operand);
            visitLineNumber(compiler, generator, expression);
            generator.getStaticField(AtomicSequenceConverter.class, "TO_STRING_MAPPER", AtomicSequenceConverter.ToStringMappingFunction.class);
            generator.push(true);
            generator.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        } else {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-1");
            visitLineNumber(compiler, generator, expression);
            // The mapping function is built once here, at compile time, with the converter fixed,
            // and handed to allocateStatic, so the generated code does not create one per
            // evaluation.
            AtomicSequenceConverter.AtomicSequenceMappingFunction amf = new AtomicSequenceConverter.AtomicSequenceMappingFunction();
            amf.setConverter(converter);
            generator.newInstance(Type.getType(ItemMappingIterator.class));
            generator.dup();
            compiler.compileToIterator(operand);

            allocateStatic(compiler, amf);

            generator.push(true);
            generator.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        }

    }
}

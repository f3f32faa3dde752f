/*
 * Generates bytecode that evaluates a concat() call into one UnicodeString by appending each
 * argument to a UnicodeBuilder held on the operand stack. Each argument is compiled by the
 * cheapest route its static type and cardinality allow. A single AtomicValue local holds optional
 * single items while they are tested for null.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile expressions of form concat(....) to produce a UnicodeString, built using a UnicodeBuilder
 */

public class ConcatCompiler extends ToStringCompiler {

    /**
     * Generate bytecode to evaluate the concat() call to a UnicodeString
     *
     * @param compiler Used for compilation of subexpressions.
     * @param expr     the expression to be evaluated
     * @param onEmpty  action to take if the result is empty
     * @throws com.welromex.ee.bytecode.util.CannotCompileException
     *          if compilation of this expression fails
     */

    @Override
    public void compileToUnicodeString(CompilerService compiler, Expression expr, OnEmpty onEmpty) throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        Operand[] operanda;
        // When concat has a single argument that is a Block, the block's own operands are appended
        // one by one instead of the block as a whole.
        if (((SystemFunctionCall) expr).getArity() == 1 && ((SystemFunctionCall) expr).getArg(0) instanceof Block) {
            operanda = ((Block)((SystemFunctionCall) expr).getArg(0)).getOperanda();
        } else {
            operanda = ((SystemFunctionCall) expr).getOperanda().copy();
        }
        int nargs = operanda.length;

        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo meth = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Concat-item");

        int tempLocal = meth.allocateLocal(AtomicValue.class);
        // The builder starts with capacity 64 and stays on the stack throughout. The code relies
        // on each append and appendAll call returning the builder, so that the next argument can
        // be appended to it.
        gen.newInstance(Type.getType(UnicodeBuilder.class));
        gen.dup();
        gen.push(64);
        gen.invokeConstructor(UnicodeBuilder.class, int.class);

        for (int i = 0; i < nargs; i++) {
            Expression arg = operanda[i].getChildExpression();
            // A string argument known to hold exactly one item is compiled straight to a
            // UnicodeString, with empty mapped to the empty string.
            if (th.isSubType(arg.getItemType(), BuiltInAtomicType.STRING) && arg.getCardinality() == StaticProperty.EXACTLY_ONE) {
                compiler.compileToPrimitive(arg, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
                gen.invokeInstanceMethod(UnicodeBuilder.class, "append", UnicodeString.class);
            } else {
                if (Cardinality.allowsMany(arg.getCardinality())) {
                    // Arguments that may hold several items are passed as an iterator and appended
                    // in a single appendAll call.
                    compiler.compileToIterator(arg);
                    gen.invokeInstanceMethod(UnicodeBuilder.class, "appendAll", SequenceIterator.class);
                } else {
                    // A single optional item is stored in tempLocal, and its append is skipped
                    // when it is null (the empty sequence), so an empty argument adds nothing.
                    // Local variable references are always null-tested, whatever their static
                    // cardinality.
                    compiler.compileToItem(arg);
                    gen.checkClass(AtomicValue.class);
                    gen.storeLocal(tempLocal);
                    LabelInfo labelNullCc = null;
                    if (Cardinality.allowsZero(arg.getCardinality()) || arg instanceof LocalVariableReference) {
                        labelNullCc = meth.newLabel("notNullCc" + i);
                        gen.loadLocal(tempLocal);
                        gen.ifNull(labelNullCc.label());
                    }
                    gen.loadLocal(tempLocal);
                    gen.invokeInstanceMethod(AtomicValue.class, "getUnicodeStringValue");
                    gen.invokeInstanceMethod(UnicodeBuilder.class, "append", UnicodeString.class);
                    if (labelNullCc != null) {
                        meth.placeLabel(labelNullCc);
                    }
                }
            }
        }
        // toUnicodeString takes the builder off the stack and leaves the concatenated value as the
        // result.
        gen.invokeInstanceMethod(UnicodeBuilder.class, "toUnicodeString");
        meth.releaseLocal(tempLocal);


    }


}

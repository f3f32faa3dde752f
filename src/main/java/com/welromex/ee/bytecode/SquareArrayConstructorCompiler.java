/*
 * Emits bytecode that builds an array item from a square array constructor, with each operand
 * becoming exactly one array member. No operands yields a shared empty-array constant. Otherwise
 * the code fills a new ArrayList held in a local and passes it to the SimpleArrayItem constructor.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;

public class SquareArrayConstructorCompiler extends ToItemCompiler {
    @Override
    @SuppressWarnings({"unchecked"})
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator g = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        OperandArray operands = ((SquareArrayConstructor)expression).getOperanda();
        visitAnnotation(compiler, "ArrayBlockCompiler");

        if (operands.getNumberOfOperands() == 0) {
            // For zero operands no list or local is created; the empty array is loaded as a
            // constant.
            allocateStatic(compiler, SimpleArrayItem.EMPTY_ARRAY);
            return;
        }

        visitLineNumber(compiler, g, expression);

        int list = methodInfo.allocateLocal(ArrayList.class);

        // The SimpleArrayItem is allocated and duplicated first so that both references wait under
        // the list until the constructor call at the end.
        g.newInstance(SimpleArrayItem.class);
        g.dup();
        g.newInstance(ArrayList.class);
        g.dup();
        g.invokeConstructor(ArrayList.class);
        g.storeLocal(list);


        for (Operand o : expression.operands()) {
            Expression e = o.getChildExpression();
            g.loadLocal(list);
            // A literal is loaded as its grounded value and a single item is compiled directly.
            // Any other operand is grounded from its iterator, so [1 to 3, 4] yields two members,
            // the first holding three items.
            if (e instanceof Literal) {
                allocateStatic(compiler, ((Literal)e).getGroundedValue());
            } else {
                if (e.getCardinality() == StaticProperty.EXACTLY_ONE) {
                    compiler.compileToItem(e);
                } else {
                    compiler.compileToIterator(e);
                    g.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                }
            }
            g.invokeInstanceMethod(List.class, "add", Object.class);
            // Discards the boolean returned by List.add, leaving the stack as it was before this
            // operand.
            g.pop();
        }

        g.loadLocal(list);
        g.invokeConstructor(SimpleArrayItem.class, List.class);
    }

}

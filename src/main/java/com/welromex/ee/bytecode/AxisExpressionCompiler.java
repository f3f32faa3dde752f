/*
 * Generates bytecode that evaluates an axis step from the context item. It reads the context item
 * from the XPathContext, can raise XPDY0002 when that item is null, and then calls
 * NodeInfo.iterateAxis. When the static context item type is known to be a node, a plain cast
 * comes before the call. Otherwise the cast and the iteration sit inside a try-catch region that
 * turns a ClassCastException into an XPTY0004 error. The static iterate helper chooses the
 * iterateAxis overload according to the node test.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compiler class for the AxisExpression class, which represents an axis step: for example child::div
 */
public class AxisExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile code to iterate over an axis
     *
     * @param compiler   the Compiler object holding context information
     * @param expression the expression being compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        int axis = ((AxisExpression) expression).getAxis();
        NodeTest test = ((AxisExpression) expression).getNodeTest();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "AxisExpressionCompiler - iterate");

        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        LabelInfo end = null;

        // The null check is emitted only when the context may be undefined. The dup is needed
        // because ifNonNull consumes its operand, and a non-null item must stay on the stack for
        // the cast that follows.
        if (((AxisExpression) expression).isContextPossiblyUndefined()) {
            LabelInfo lab = methodInfo.newLabel("lab");
            end = methodInfo.newLabel("endAxis");
            ga.dup();
            ga.ifNonNull(lab.label());
            compiler.generateDynamicError("The context item for axis step " + expression.toString() + " is absent", "XPDY0002", expression.getLocation(), false);
            methodInfo.placeLabel(lab);
        }

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType contextItemType = ((AxisExpression) expression).getContextItemType();

        // A null contextItemType always falls to the guarded branch. A type that is a subtype of
        // any node lets the cast run with no exception handler.
        if (contextItemType != null && th.isSubType(((AxisExpression) expression).getContextItemType(), AnyNodeTest.getInstance())) {
            ga.checkClass(NodeInfo.class);
            iterate(compiler, axis, test);
        } else {
            LabelInfo OK = methodInfo.newLabel("endTryAxisExpr");
            LabelInfo L0 = methodInfo.newLabel("L0");
            LabelInfo L1 = methodInfo.newLabel("L1");
            LabelInfo L2 = methodInfo.newLabel("L2");
            // The exception table entry covers L0 up to L1, with its handler at L2. The cast and
            // the iterateAxis call both lie inside that range, so a ClassCastException from either
            // one reaches the XPTY0004 error code.
            ga.visitTryCatchBlock(L0, L1, L2, "java/lang/ClassCastException");
            methodInfo.placeLabel(L0);
            ga.checkClass(NodeInfo.class);
            iterate(compiler, axis, test);

            methodInfo.placeLabel(L1);
            // On normal completion control jumps over the handler to OK, so the handler code is
            // reached only through the exception table.
            ga.goTo(OK.label());
            methodInfo.placeLabel(L2);
            visitAnnotation(compiler, "Catch");
            compiler.generateDynamicError("The context item for axis step " + expression.toString() + " is not a node", "XPTY0004", expression.getLocation(), true);
            methodInfo.placeLabel(OK);
        }
        if (end != null) {
            methodInfo.placeLabel(end);
        }
    }

    /**
     * Generate code to iterate over an axis starting at the node on the top of the stack
     *
     * @param compiler the compiler
     * @param axis     the code for the axis to be evaluated
     * @param test     the nodetest to be applied to the axis steps
     */

    public static void iterate(CompilerService compiler, int axis, NodeTest test) {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "AxisExpressionCompiler - static method: iterate");
        // A null test and the AnyNodeTest singleton both mean no filtering, so the one-argument
        // iterateAxis overload is used and no predicate is pushed.
        if (test == null || test == AnyNodeTest.getInstance()) {
            ga.push(axis);
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", int.class);
        } else if (test instanceof NodeKindTest) {
            // The kind code chooses a shared NodeKindTest constant, so no predicate object is
            // allocated. For example, code 3 loads NodeKindTest.TEXT and code 1 loads ELEMENT. A
            // code not listed in the switch throws AssertionError at compile time, not at run
            // time.
            int kind = test.getPrimitiveType();
            ga.push(axis);
            // node kind codes
            switch (kind) {
                case 9:
                    ga.getStaticField(NodeKindTest.class, "DOCUMENT", NodeKindTest.class);
                    break;
                case 1:
                    ga.getStaticField(NodeKindTest.class, "ELEMENT", NodeKindTest.class);
                    break;
                case 2:
                    ga.getStaticField(NodeKindTest.class, "ATTRIBUTE", NodeKindTest.class);
                    break;
                case 3:
                    ga.getStaticField(NodeKindTest.class, "TEXT", NodeKindTest.class);
                    break;
                case 7:
                    ga.getStaticField(NodeKindTest.class, "PROCESSING_INSTRUCTION", NodeKindTest.class);
                    break;
                case 8:
                    ga.getStaticField(NodeKindTest.class, "COMMENT", NodeKindTest.class);
                    break;
                case 13:
                    ga.getStaticField(NodeKindTest.class, "NAMESPACE", NodeKindTest.class);
                    break;
                default:
                    throw new AssertionError();
            }
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", int.class, NodePredicate.class);
        } else {
            // Any other node test is handed to allocateStatic, which pushes it onto the stack as
            // the NodePredicate argument of iterateAxis.
            ga.push(axis);
            allocateStatic(compiler, test);
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", int.class, NodePredicate.class);
        }
    }

}

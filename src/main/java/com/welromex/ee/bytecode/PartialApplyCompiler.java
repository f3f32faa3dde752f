/*
 * Generates bytecode for partial function application. It evaluates the base expression to a
 * Function and builds a Sequence array with one slot per argument: null where getArgument returns
 * null, otherwise the argument's grounded value. It then constructs a CurriedFunction from the
 * function and the array. The construction runs inside a try range whose handler attaches the
 * location and dynamic context to an XPathException and rethrows it. The array is held in a local
 * that is allocated before the loop and released at the end label.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.hof.CurriedFunction;
import net.sf.saxon.functions.hof.PartialApply;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

public class PartialApplyCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "PartialApplyCompiler - " + expression.getExpressionName());
        visitLineNumber(compiler, ga, expression);
        PartialApply pa = (PartialApply) expression;

        compiler.compileToItem(pa.getBaseExpression());

        ga.checkClass(Function.class);
        // The array length equals the arity; the Function stays beneath it on the stack until the
        // constructor call below.
        ga.push(pa.getNumberOfArguments());
        ga.newArray(Type.getType(Sequence.class));
        int valuesVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(valuesVar);
        visitAnnotation(compiler, "ArrayCreated - ");

        for (int i=0; i<pa.getNumberOfArguments(); i++) {
            Expression expr = pa.getArgument(i);
            // A null argument expression leaves a null slot; the String cast only selects the push
            // overload that pushes a null reference.
            if (expr == null) {
                ga.loadLocal(valuesVar);
                ga.push(i);
                ga.push((String) null);
                ga.arrayStore(Type.getType(Sequence.class));
            } else {
                ga.loadLocal(valuesVar);
                ga.push(i);
                compiler.compileToIterator(expr);
                // Each supplied argument is evaluated fully now, so its value is fixed when the
                // curried function is created.
                ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                ga.arrayStore(Type.getType(Sequence.class));
            }
        }

        LabelInfo end = methodInfo.newLabel("endPartialApply");
        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo tryHandler = methodInfo.newLabel("L2");

        // Only XPathException thrown between tryStart and tryEnd, which cover just the
        // CurriedFunction construction, reaches the handler.
        ga.visitTryCatchBlock(tryStart, tryEnd, tryHandler, "net/sf/saxon/trans/XPathException");

        methodInfo.placeLabel(tryStart);
        ga.newInstance(CurriedFunction.class);
        ga.dup();
        // With the stack as Function, C, C (where C is the new CurriedFunction), dup2X1 gives C,
        // C, Function, C, C and pop2 leaves C, C, Function. After the array is loaded, the
        // constructor consumes C, Function and the array, which leaves one C as the result.
        ga.dup2X1();
        ga.pop2();

        ga.loadLocal(valuesVar);
        ga.invokeConstructor(CurriedFunction.class, Function.class, Sequence[].class);
        methodInfo.placeLabel(tryEnd);
        // The normal path skips the handler; the handler always rethrows, so only the normal path
        // reaches the end label.
        ga.goTo(end.label());

        methodInfo.placeLabel(tryHandler);   // stack: Throwable

        visitAnnotation(compiler, "PartialApply-Catch");

        ga.dup();     // stack: Throwable, Throwable
        allocateStatic(compiler, pa.getLocation());  // stack: Throwable, Throwable, Location
        ga.invokeInstanceMethod(XPathException.class, "maybeSetLocation", Location.class); // stack: Throwable, Throwable'
        ga.dup();     // stack: Throwable, Throwable'', Throwable''
        compiler.generateGetContext();    // stack: Throwable, Throwable'', Throwable'', XPathContext
        ga.invokeInstanceMethod(XPathException.class, "maybeSetContext", XPathContext.class);  // stack: Throwable, Throwable'', Throwable''
        ga.throwException(); // stack: Throwable, Throwable''

        //  after try block: stack : CurriedFunction

        methodInfo.placeLabel(end);
        // The local is released here, where the normal path joins again after the handler code.
        methodInfo.releaseLocal(valuesVar);

    }


}

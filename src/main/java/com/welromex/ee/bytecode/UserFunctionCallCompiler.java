/*
 * Generates bytecode for a call to a user-written function, used in three ways: as an iterator, as
 * a single item, or pushed to an outputter. All three use compileFunctionCall, which first stores
 * the evaluated arguments in a local Sequence[]. It then takes one of three paths: a recursive
 * tail call that resets the current parameters and jumps back, a call whose target is looked up at
 * run time through the context's component binding slot, or a call to a function fixed at compile
 * time. In pull mode the call leaves a Sequence on the stack for the caller to adapt; in push mode
 * the function writes to the current outputter.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

/**
 * Compile code for a call to a user-written XQuery or XSLT function
 */

public class UserFunctionCallCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Itr");
        compileFunctionCall(compiler, expression, true);
        Generator ga = compiler.getCurrentGenerator();
        // Pull mode leaves the function's Sequence result on the stack, and iterate() turns it
        // into an iterator.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Item");
        compileFunctionCall(compiler, expression, true);
        Generator ga = compiler.getCurrentGenerator();
        // head() reduces the Sequence result to its first item.
        ga.invokeInstanceMethod(Sequence.class, "head");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Push");
        // Push mode calls process with the outputter, so the generated call writes its output
        // there.
        compileFunctionCall(compiler, expression, false);
    }

   public void compileFunctionCall(CompilerService compiler, Expression expression, boolean pull) throws CannotCompileException {
       UserFunctionCall userFunctionCall = (UserFunctionCall) expression;
       UserFunction provisionalFunction = userFunctionCall.getFunction();
       Generator ga = compiler.getCurrentGenerator();
       GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
       LabelInfo end = methodInfo.newLabel("endUFC");

       int numArgs = userFunctionCall.getArity();

       // Evaluators are allocated only when the call has none yet, then read back so that each
       // argument index has an entry.
       if (userFunctionCall.getArgumentEvaluators() == null) {
           userFunctionCall.allocateArgumentEvaluators();
       }
       Evaluator[] argumentEvaluators = userFunctionCall.getArgumentEvaluators();

       // create an array to hold the function arguments
       ga.push(numArgs);
       ga.newArray(Type.getType(Sequence.class));
       // The array is kept in a local so that each branch below can reload it; it is released at
       // the end of the method.
       int arrVar = methodInfo.allocateLocal(Sequence[].class);
       ga.storeLocal(arrVar);

       // set the element value for each actual argument
       for (int i = 0; i < numArgs; i++) {
           LabelInfo notNull = methodInfo.newLabel("notNullUFC" + i);
           // get access to the array
           ga.loadLocal(arrVar);
           ga.push(i);
           int refs = 10;
           // At this point the stack holds the array, the index, and the argument value being
           // stored.
           LetExpressionCompiler.compileCommonExpr(compiler, userFunctionCall.getArg(i), argumentEvaluators[i], refs);
           // A null argument value is replaced by the empty sequence, so no array element is ever
           // null. The dup keeps a copy for the non-null path, and pop discards the null before
           // the replacement is pushed.
           ga.dup();
           ga.ifNonNull(notNull.label());
           ga.pop();
           ga.invokeStaticMethod(EmptySequence.class, "getInstance");
           methodInfo.placeLabel(notNull);
           ga.arrayStore(Type.getType(Sequence.class));
       }

       // A recursive tail call reuses the current context: it overwrites the parameter values with
       // the new arguments and jumps to the method's tail-call label instead of making a new call.
       if (userFunctionCall.isRecursiveTailCall()) {
           compiler.generateGetContext();
           ga.checkClass(XPathContextMajor.class);
           ga.loadLocal(arrVar);
           ga.invokeInstanceMethod(XPathContextMajor.class, "resetParameterValues", Sequence[].class);
           visitAnnotation(compiler, "RecursiveTailCall");
           ga.goTo(methodInfo.getTailCallLabel());
       } else if (userFunctionCall.getBindingSlot() >= 0) {
           compiler.generateGetContext();
           ga.push(userFunctionCall.getBindingSlot());
           ga.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);
           int componentVar = methodInfo.allocateLocal(Component.class);
           ga.dup();
           ga.storeLocal(componentVar);
           ga.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
           LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
           // If the component is not a hidden abstract one, execution jumps past the error;
           // otherwise the XTDE3052 error is built and thrown.
           ga.ifFalse(notAbstract);
           compiler.generateDynamicError("Cannot call an abstract function (" + userFunctionCall.getDisplayName() +
                   "#" + userFunctionCall.getArity() + ") with no implementation",
                   "XTDE3052",
                   expression.getLocation(), false);
           ga.throwException();

           methodInfo.placeLabel(notAbstract);
           ga.loadLocal(componentVar);
           ga.invokeInstanceMethod(Component.class, "getActor");
           ga.checkClass(UserFunction.class);
           // The function is now on the stack
           ga.dup();
           compiler.generateGetContext();
           ga.pushNull();
           ga.invokeInstanceMethod(UserFunction.class, "makeNewContext",
                   XPathContext.class, ContextOriginator.class);
           // The function and new context are now on the stack
           ga.dup();
           ga.loadLocal(componentVar);
           ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);
           ga.loadLocal(arrVar);
           if (pull) {
               ga.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
           } else {
               compiler.generateGetOutputter();
               ga.invokeInstanceMethod(UserFunction.class, "process",
                       XPathContextMajor.class, Sequence[].class, Outputter.class);
           }
       } else {
           // The function is fixed at compile time and held as a static constant; the dup keeps it
           // as the receiver once makeNewContext has consumed the copy.
           allocateStatic(compiler, provisionalFunction);
           ga.dup();
           compiler.generateGetContext();
           ga.pushNull();
           ga.invokeInstanceMethod(UserFunction.class, "makeNewContext",
                   XPathContext.class, ContextOriginator.class);
           // now the function and the newly created context are on the stack
           if (pull) {
               ga.loadLocal(arrVar);
               ga.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
           } else {
               ga.loadLocal(arrVar);
               compiler.generateGetOutputter();
               ga.invokeInstanceMethod(UserFunction.class, "process",
                       XPathContextMajor.class, Sequence[].class, Outputter.class);
           }
       }
       methodInfo.placeLabel(end);
       methodInfo.releaseLocal(arrVar);
    }
}

package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

/**
 * Compile code for the fn:base-uri() function in the case where the first argument is a single node
 */
public class BaseURICompiler extends ToItemCompiler {

    /**
     * Compile expression code using "pull" style logic. The logic is based on the following Java code:
     * <p>
     *     Item item = arg0;
     *     if (item == null) {
     *           return null;
     *       }
     *       String base = ((NodeInfo) item).getBaseURI();
     *       return base == null ? null : new AnyURIValue(base);
     * </p>
     * @param compilerService The CompilerService object holding information about the execution environment
     * @param expression The expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToItem(CompilerService compilerService, Expression expression) throws CannotCompileException {

        Expression arg0 = ((SystemFunctionCall) expression).getArg(0);
        compilerService.compileToItem(arg0);
        Generator ga = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        LabelInfo nullLab = methodInfo.newLabel("notnull_BaseURI");
        LabelInfo end = methodInfo.newLabel("end_BaseURI");

        // checkcast lets null through, so the cast can come before the null test.
        ga.checkClass(NodeInfo.class);
        ga.dup();
        // An empty argument and a missing base URI both go to nullLab. There the null is popped
        // and replaced by null, so both give a null result.
        ga.ifNull(nullLab.label());
        ga.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
        ga.dup();
        ga.ifNull(nullLab.label());
        // Stack trace of the steps below: [base] becomes [base, obj]; dupX1 gives [obj, base,
        // obj]; swap gives [obj, obj, base]. The constructor consumes the top two, leaving the new
        // AnyURIValue.
        ga.newInstance(AnyURIValue.class);
        ga.dupX1();
        ga.swap();
        ga.invokeConstructor(AnyURIValue.class, String.class);
        ga.goTo(end);
        methodInfo.placeLabel(nullLab);
        ga.pop();
        ga.push((String) null);
        methodInfo.placeLabel(end);

    }

}

/*
 * Emits bytecode that evaluates a function call's first argument as an item, casts it to NodeInfo
 * and calls the no-argument accessor named by methodName on it. The label nameReturn is handed to
 * treatAsEmptyIfFirstArgumentIsEmpty together with the onEmpty policy, and both that path and the
 * normal path end at it. The accessor's String result is left on the operand stack, wrapped as a
 * UnicodeString when the caller asks for one.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

/**
 * This class handles generation of bytecode for functions that return a
 * string-valued property of a node, obtained by calling the accessor method
 * named by {@code methodName} on the node.
 */
public abstract class NodePropertyCompiler extends ToStringCompiler
{
    /**
     * Name of the NodeInfo instance method that is invoked with no arguments; it must be set
     * before compileToPrimitive runs, since its String result is the compiled value.
     */
    protected String methodName;

    @Override
    public void compileToPrimitive(
            CompilerService compiler,
            Expression expression,
            Class<?> requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo nameReturn = methodInfo.newLabel("nameReturn");
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        compiler.compileToItem(fnc.getArg(0));
        treatAsEmptyIfFirstArgumentIsEmpty(fnc.getArg(0), ga, methodInfo, nameReturn, 0, onEmpty);
        // compileToItem leaves a value typed only as an item, so a cast to NodeInfo is needed
        // before the accessor can be called on it.
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, methodName);
        // For a UnicodeString target the String is wrapped with StringView.of; for any other
        // requiredClass the plain String from the accessor is left on the stack.
        if (requiredClass == UnicodeString.class) {
            ga.invokeStaticMethod(StringView.class, "of", new Class[] {String.class});

        }
        // Exit label shared with the empty-argument handling, placed after the conversion.
        methodInfo.placeLabel(nameReturn);
    }
}

package com.welromex.ee.extfn.js;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.type.Schema;

/**
 * The library of global JavaScript functions that an interactive stylesheet may call, every one of
 * them in the namespace {@link #NAMESPACE}. Such a call, of any name and arity, compiles here so
 * that the stylesheet can be compiled and exported for a browser; it fails if it is evaluated.
 */
public class JSFunctionLibrary implements FunctionLibrary {

    /**
     * The namespace of the global JavaScript functions
     */
    public static final NamespaceUri NAMESPACE = NamespaceUri.of("http://welromex.com/ns/js");

    private static final String REASON = "JavaScript functions can be called only when the stylesheet runs under JavaScript";

    private static boolean isJavaScriptFunction(SymbolicName.F functionName) {
        return functionName.getComponentName().getNamespaceUri().equals(NAMESPACE);
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        return isJavaScriptFunction(functionName);
    }

    /**
     * Bind a call on a global JavaScript function
     *
     * @return a call that fails when evaluated, or null if the function is not in the
     * JavaScript namespace
     */
    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs,
                           Map<StructuredQName, Integer> keywords, StaticContext env, List<String> reasons) {
        if (!isJavaScriptFunction(functionName)) {
            return null;
        }
        return new StubFunctionLibrary.StubFunction(functionName, REASON).makeFunctionCall(staticArgs);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        return isJavaScriptFunction(functionName) ? new StubFunctionLibrary.StubFunction(functionName, REASON) : null;
    }

    /**
     * The library holds no state, so it is its own copy
     */
    @Override
    public FunctionLibrary copy() {
        return this;
    }
}

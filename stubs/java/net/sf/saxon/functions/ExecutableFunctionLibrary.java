// Stand-in for the engine class ExecutableFunctionLibrary: only what this project calls.
package net.sf.saxon.functions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.type.Schema;

public class ExecutableFunctionLibrary implements FunctionLibrary {

    private final Configuration config;
    private final Map<SymbolicName.F, UserFunction> functions = new HashMap<>();

    public ExecutableFunctionLibrary(Configuration config) {
        this.config = config;
    }

    public void addFunction(UserFunction fn) {
        functions.put(new SymbolicName.F(fn.getFunctionName(), fn.getArity()), fn);
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        return functions.containsKey(functionName);
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                           StaticContext env, List<String> reasons) {
        if (!functions.containsKey(functionName)) {
            return null;
        }
        // The call gets only a name and arguments, not the UserFunction itself, which the engine's
        // library attaches when binding.
        UserFunctionCall call = new UserFunctionCall();
        call.setFunctionName(functionName.getComponentName());
        call.setArguments(staticArgs);
        return call;
    }

    @Override
    public FunctionLibrary copy() {
        ExecutableFunctionLibrary copy = new ExecutableFunctionLibrary(config);
        copy.functions.putAll(functions);
        return copy;
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        return functions.get(functionName);
    }
}

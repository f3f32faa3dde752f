// Stand-in for the engine class Bindery: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;

public class Bindery {

    private final Map<GlobalVariable, GroundedValue> values = new HashMap<>();

    public void setGlobalVariable(GlobalVariable binding, GroundedValue value) {
        values.put(binding, value);
    }

    public GroundedValue getGlobalVariableValue(GlobalVariable binding) {
        return values.get(binding);
    }
}

// Stand-in for the engine class GlobalVariableReference: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;

public class GlobalVariableReference extends VariableReference {

    public GlobalVariableReference(StructuredQName name) {
        super(name);
    }
}

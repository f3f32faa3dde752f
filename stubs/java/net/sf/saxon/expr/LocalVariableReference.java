// Stand-in for the engine class LocalVariableReference: only what this project calls.
package net.sf.saxon.expr;

public class LocalVariableReference extends VariableReference {

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }
}

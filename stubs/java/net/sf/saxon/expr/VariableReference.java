// Stand-in for the engine class VariableReference: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class VariableReference extends Expression {

    private Binding binding;
    private StructuredQName variableName;

    protected VariableReference(Binding binding) {
        this.binding = binding;
    }

    protected VariableReference(StructuredQName name) {
        this.variableName = name;
    }

    public Binding getBinding() {
        return binding;
    }

    public void fixup(Binding newBinding) {
        binding = newBinding;
    }

    public StructuredQName getVariableName() {
        return variableName != null ? variableName : binding.getVariableQName();
    }

    public String getEQName() {
        return getVariableName().getEQName();
    }

    /**
     * Always throws, whereas Saxon evaluates the variable through its binding.
     */
    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        throw new XPathException("Variable $" + getVariableName().getDisplayName() + " is evaluated by the host engine");
    }
}

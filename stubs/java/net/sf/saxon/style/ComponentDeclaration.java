// Stand-in for the engine class ComponentDeclaration: only what this project calls.
package net.sf.saxon.style;

public class ComponentDeclaration {

    private StyleElement sourceElement;
    private int precedence;

    public StyleElement getSourceElement() {
        return sourceElement;
    }

    public int getPrecedence() {
        return precedence;
    }
}

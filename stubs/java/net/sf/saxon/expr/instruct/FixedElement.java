// Stand-in for the engine class FixedElement: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeName;

public class FixedElement extends Expression {

    private final NodeName elementName;

    public FixedElement(NodeName elementName) {
        this.elementName = elementName;
    }

    public NodeName getFixedElementName() {
        return elementName;
    }
}

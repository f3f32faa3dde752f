// Stand-in for the engine class FixedAttribute: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeName;

public class FixedAttribute extends Expression {

    private final NodeName attributeName;

    public FixedAttribute(NodeName attributeName) {
        this.attributeName = attributeName;
    }

    public int getAttributeFingerprint() {
        return attributeName.getFingerprint();
    }
}

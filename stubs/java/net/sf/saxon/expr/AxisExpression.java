// Stand-in for the engine class AxisExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.pattern.nodetest.NodeTest;

public class AxisExpression extends Expression {

    private final int axis;
    private final NodeTest test;

    public AxisExpression(int axis, NodeTest test) {
        this.axis = axis;
        this.test = test;
    }

    public int getAxis() {
        return axis;
    }

    public NodeTest getNodeTest() {
        return test;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        AxisExpression copy = new AxisExpression(axis, test);
        copy.setLocation(getLocation());
        return copy;
    }
}

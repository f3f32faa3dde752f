// Stand-in for the engine class NodeTestStar: only what this project calls.
package net.sf.saxon.pattern.nodetest;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;

public class NodeTestStar extends NodeTest {

    private final int nodeKind;

    public NodeTestStar(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    @Override
    public boolean matches(Item item) {
        return item instanceof GNode && ((GNode) item).getNodeKind() == nodeKind;
    }
}

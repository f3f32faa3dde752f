// Stand-in for the engine class AnyGNodeType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.nodetest.NodeTest;

public class AnyGNodeType extends NodeTest {

    private static final AnyGNodeType INSTANCE = new AnyGNodeType();

    public static AnyGNodeType getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean matches(Item item) {
        return item instanceof GNode;
    }
}

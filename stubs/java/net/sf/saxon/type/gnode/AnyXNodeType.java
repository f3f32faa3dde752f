// Stand-in for the engine class AnyXNodeType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.pattern.nodetest.NodeTest;

public class AnyXNodeType extends NodeTest {

    private static final AnyXNodeType INSTANCE = new AnyXNodeType();

    public static AnyXNodeType getInstance() {
        return INSTANCE;
    }
}

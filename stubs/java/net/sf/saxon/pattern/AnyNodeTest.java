// Stand-in for the engine class AnyNodeTest: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.pattern.nodetest.NodeTest;

public class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }
}

// Stand-in for the engine class NodeTestPattern: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.type.ItemType;

public class NodeTestPattern extends Pattern {

    private final NodeTest test;

    public NodeTestPattern(NodeTest test) {
        this.test = test;
    }

    @Override
    public ItemType getItemType() {
        return test;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return test.matches(item);
    }
}

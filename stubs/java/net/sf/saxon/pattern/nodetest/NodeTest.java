// Stand-in for the engine class NodeTest: only what this project calls.
package net.sf.saxon.pattern.nodetest;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

public abstract class NodeTest implements ItemType, NodePredicate {

    @Override
    public boolean test(GNode node) {
        return matches(node);
    }

    public ItemType getItemType() {
        return this;
    }

    @Override
    public Genre getGenre() {
        return Genre.XNODE;
    }

    @Override
    public UType getUType() {
        return UType.XNODE;
    }

    @Override
    public boolean matches(Item item) {
        // Any node passes unless overridden; the engine applies the test's kind and name checks.
        return item instanceof NodeInfo;
    }
}

// Stand-in for the engine class AnyGNode: only what this project calls.
package net.sf.saxon.pattern.nodetest;

import net.sf.saxon.om.GNode;

public class AnyGNode implements NodePredicate {

    public static final AnyGNode TEST = new AnyGNode();

    @Override
    public boolean test(GNode node) {
        return true;
    }
}

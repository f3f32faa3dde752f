// Stand-in for the engine class NodePredicate: only what this project calls.
package net.sf.saxon.pattern.nodetest;

import net.sf.saxon.om.GNode;

public interface NodePredicate {

    boolean test(GNode node);
}

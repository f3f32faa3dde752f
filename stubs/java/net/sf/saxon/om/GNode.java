// Stand-in for the engine class GNode: only what this project calls.
package net.sf.saxon.om;

public interface GNode extends Item {

    int getNodeKind();

    GNode getParent();

    int compareOrder(GNode other);
}

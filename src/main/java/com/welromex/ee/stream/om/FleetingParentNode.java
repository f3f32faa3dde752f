package com.welromex.ee.stream.om;

/**
 * A streamed node that can have children: a document or element node. Its content is not held;
 * only whether it has any.
 */
public class FleetingParentNode extends FleetingNode {

    private boolean hasChildren;

    public FleetingParentNode() {
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * Ask whether the node has children. For a streamed element this is known only once its
     * first child has started.
     *
     * @return true if the node is known to have children
     */
    @Override
    public boolean hasChildNodes() {
        return hasChildren;
    }
}

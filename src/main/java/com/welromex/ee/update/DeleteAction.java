package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action to delete a node from its tree
 */
public class DeleteAction extends PendingUpdateAction {

    private final MutableNodeInfo targetNode;

    /**
     * Create a DeleteAction
     *
     * @param targetNode the node to be deleted
     */
    public DeleteAction(MutableNodeInfo targetNode) {
        this.targetNode = targetNode;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        NodeInfo parent = targetNode.getParent();
        // A node without a parent, or one already removed by an earlier action, is left alone.
        if (parent == null || targetNode.isDeleted()) {
            return;
        }
        MutableNodeInfo root = (MutableNodeInfo) targetNode.getRoot();
        targetNode.delete();
        if (parent.getNodeKind() == Type.ELEMENT) {
            ((MutableNodeInfo) parent).removeTypeAnnotation();
        }
        affectedRootSet.add(root);
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        return 5;
    }
}

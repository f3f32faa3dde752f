package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action to replace an element, text, comment or processing-instruction node by a
 * sequence of new nodes. Replaced attributes are handled by {@link ReplaceAttributeAction}.
 */
public class ReplaceNodeAction extends PendingUpdateAction {

    /**
     * Held by reference rather than copied, so the caller must not change the array afterwards.
     */
    private final NodeInfo[] replacement;
    private final MutableNodeInfo targetNode;
    private final boolean inheritNamespaces;

    /**
     * Create a ReplaceNodeAction
     *
     * @param targetNode  the node to be replaced
     * @param replacement the replacement nodes, as an array, which must be guaranteed immutable
     * @param inherit     true if namespaces on new elements are to be inherited
     */
    public ReplaceNodeAction(MutableNodeInfo targetNode, NodeInfo[] replacement, boolean inherit) {
        this.targetNode = targetNode;
        this.replacement = replacement;
        this.inheritNamespaces = inherit;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        NodeInfo parent = targetNode.getParent();
        // A node deleted or replaced with an ancestor has nowhere to be replaced.
        if (parent == null || targetNode.isDeleted()) {
            return;
        }
        MutableNodeInfo root = (MutableNodeInfo) targetNode.getRoot();
        targetNode.replace(replacement, inheritNamespaces);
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
        return 3;
    }
}

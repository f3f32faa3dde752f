package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.Type;

/**
 * A pending update action to rename an element, attribute or processing instruction. Renamed attributes
 * are applied by the pending update list together with the other attribute actions on their element.
 */
public class RenameAction extends PendingUpdateAction {

    private final MutableNodeInfo targetNode;
    private final NodeName newName;
    private final boolean inheritNamespaces;

    /**
     * Create a RenameAction
     *
     * @param targetNode the node to be renamed
     * @param newName    the new name
     * @param inherit    true if the namespaces of the new name are to be inherited by descendants
     */
    public RenameAction(MutableNodeInfo targetNode, NodeName newName, boolean inherit) {
        this.targetNode = targetNode;
        this.newName = newName;
        this.inheritNamespaces = inherit;
    }

    /**
     * Get the new name of the node
     *
     * @return the new name
     */
    public NodeName getNewName() {
        return newName;
    }

    /**
     * Ask whether namespaces of the new name are inherited
     *
     * @return true if they are inherited
     */
    public boolean isInheritNamespaces() {
        return inheritNamespaces;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        targetNode.rename(newName, inheritNamespaces);
        // An element changes its name and so loses its type; a processing instruction has none.
        if (targetNode.getNodeKind() == Type.ELEMENT) {
            targetNode.removeTypeAnnotation();
        }
        affectedRootSet.add((MutableNodeInfo) targetNode.getRoot());
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        return 0;
    }
}

package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action to replace the value of a node: the content of an element (by a single text
 * node), or the string value of an attribute, text, comment or processing-instruction node.
 */
public class ReplaceValueAction extends PendingUpdateAction {

    private final MutableNodeInfo targetNode;
    private final String newValue;

    /**
     * Create a ReplaceValueAction
     *
     * @param targetNode the node whose value is to be replaced
     * @param newValue   the new string value
     */
    public ReplaceValueAction(MutableNodeInfo targetNode, String newValue) {
        this.targetNode = targetNode;
        this.newValue = newValue;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        targetNode.replaceStringValue(newValue);
        int kind = targetNode.getNodeKind();
        // The node whose typed content changed loses its type: the element or attribute itself, and
        // the element holding a changed attribute or text node.
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        }
        NodeInfo parent = targetNode.getParent();
        if ((kind == Type.ATTRIBUTE || kind == Type.TEXT) && parent != null) {
            ((MutableNodeInfo) parent).removeTypeAnnotation();
        }
        affectedRootSet.add((MutableNodeInfo) targetNode.getRoot());
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        // Replacing the content of an element follows the inserts and node replacements.
        return targetNode.getNodeKind() == Type.ELEMENT ? 4 : 1;
    }
}

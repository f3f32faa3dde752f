package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A pending update action to insert new nodes before, after, or as the children of a target node
 */

public class InsertAction extends PendingUpdateAction {

    /**
     * Held by reference rather than copied, so the caller must not change the array afterwards.
     */
    private final NodeInfo[] content;
    private final MutableNodeInfo targetNode;
    private final InsertPosition position;
    private final boolean inheritNamespaces;

    /**
     * Create an InsertAction
     *
     * @param content    the nodes to be inserted, as an array, which must be guaranteed immutable
     * @param targetNode the target node
     * @param position   the position relative to the target node, one of BEFORE, AFTER, LAST, FIRST, INTO
     * @param inherit    true if namespaces on new elements are to be inherited, false if not
     */

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, InsertPosition position, boolean inherit) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
        this.inheritNamespaces = inherit;
    }


    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) throws XPathException {
        // Checked before any insertion, so a failure here leaves the tree untouched.
        if (!targetNode.getTreeInfo().isMutable()) {
            throw new XPathException(
                    "Attempting to update a non-updatable element", "SXUP0081");
        }

        // Only element or text content causes the receiving node's type annotation to be removed.
        // Comment and processing-instruction inserts leave it as it is.
        boolean affectsType = false;
        for (NodeInfo node : content) {
            int kind = node.getNodeKind();
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }

        switch (position) {
            case FIRST:
                targetNode.insertChildren(content, true, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            // LAST and INTO both append after the existing children; they differ only in apply
            // phase.
            case LAST: // fall through
            case INTO:
                targetNode.insertChildren(content, false, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            // For BEFORE and AFTER the new nodes land in the parent's content, so the parent's
            // annotation is the one removed.
            case BEFORE:
                targetNode.insertSiblings(content, true, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case AFTER:
                targetNode.insertSiblings(content, false, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }

        // The set gathers each tree root once, however many actions touch that tree.
        affectedRootSet.add((MutableNodeInfo) targetNode.getRoot());

    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    @Override
    public int getApplyPhase() {
        // "insert into" is applied in phase 1, the other positions in phase 2
        return position == InsertPosition.INTO ? 1 : 2;
    }


}

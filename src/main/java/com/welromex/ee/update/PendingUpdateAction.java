package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action, such as a delete, rename, replace or insert, held on a pending update list
 * until all the actions of an update are known, and then applied to the target tree.
 */
public abstract class PendingUpdateAction {

    /**
     * The updating expression that created this action
     */
    private Expression originator;

    /**
     * Apply the pending update action to the affected nodes
     *
     * @param context         the XPath evaluation context
     * @param affectedRootSet the set of root nodes of trees changed by updates; the root of the tree
     *                        changed by this action is added to it
     * @throws XPathException if the update fails
     */
    public abstract void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) throws XPathException;

    /**
     * Get the target node of the update action
     *
     * @return the target node, the node to which this update action applies
     */
    public abstract NodeInfo getTargetNode();

    /**
     * Get the phase in which the action is applied. Phases run in ascending order: rename (0), insert into,
     * replace value, insert attributes (1), the other inserts (2), replace node (3), replace element content (4),
     * delete (5), and put (6), which runs after the attribute updates.
     *
     * @return the phase number
     */
    public abstract int getApplyPhase();

    /**
     * Get the updating expression that created this action
     *
     * @return the originating expression
     */
    public Expression getOriginator() {
        return originator;
    }

    /**
     * Set the updating expression that created this action, used for locations and package data
     *
     * @param originator the originating expression
     */
    public void setOriginator(Expression originator) {
        this.originator = originator;
    }
}

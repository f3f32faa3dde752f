/*
 * Tests whether the context node matches a pattern, either at its parent only or at the node
 * itself and each ancestor in turn, and gives the outcome as an XPath boolean. Context items that
 * are not nodes always give false. Two instances with equal patterns and the same mode are equal
 * and hash alike, so each can stand as a single key in hash maps.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class AncestorCharacteristic extends Characteristic {

    private final Pattern pattern;
    /**
     * True to test only the parent; false to walk from the node itself up through its ancestors.
     */
    private final boolean isParent;

    public AncestorCharacteristic(Pattern pattern, boolean isParent) {
        this.pattern = pattern;
        this.isParent = isParent;
    }

    @Override
    public BooleanValue evaluate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            return BooleanValue.FALSE;
        }
        if (isParent) {
            return BooleanValue.get(pattern.matchesItem(((NodeInfo) item).getParent(), context));
        } else {
            // The walk starts at the node itself, so a node that matches the pattern counts even
            // if none of its ancestors do.
            NodeInfo ancestor = (NodeInfo) item;
            while (ancestor != null) {
                if (pattern.matchesItem(ancestor, context)) {
                    return BooleanValue.TRUE;
                }
                ancestor = (NodeInfo) ancestor.getParent();
            }
            return BooleanValue.FALSE;
        }
    }

    @Override
    public int hashCode() {
        // Mixing in a different constant for each mode makes the same pattern used in both modes
        // hash differently.
        return pattern.hashCode() ^ (isParent ? 8484 : 7373);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AncestorCharacteristic &&
               pattern.isEqual(((AncestorCharacteristic)obj).pattern) &&
               isParent == ((AncestorCharacteristic)obj).isParent;
    }

    @Override
    public String toString() {
        // The suffix marks the mode, giving for example "p/" for the parent test and "p//" for the
        // ancestor test.
        return pattern + (isParent ? "/" : "//");
    }
}

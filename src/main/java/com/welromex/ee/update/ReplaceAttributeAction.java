package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * A pending update action to replace an attribute node by a set of new attributes on the same element.
 * The pending update list applies it with the other attribute actions on that element.
 */
public class ReplaceAttributeAction extends PendingUpdateAction {

    private final MutableNodeInfo element;
    private final NodeInfo oldAttribute;
    private final AttributeMap newAttributes;
    private final boolean inheritNamespaces;

    /**
     * Create a ReplaceAttributeAction
     *
     * @param element       the element owning the attribute
     * @param oldAttribute  the attribute to be replaced
     * @param newAttributes the replacement attributes
     * @param inherit       true if namespaces are to be inherited
     */
    public ReplaceAttributeAction(MutableNodeInfo element, NodeInfo oldAttribute,
                                  AttributeMap newAttributes, boolean inherit) {
        this.element = element;
        this.oldAttribute = oldAttribute;
        this.newAttributes = newAttributes;
        this.inheritNamespaces = inherit;
    }

    /**
     * Get the attribute being replaced
     *
     * @return the old attribute node
     */
    public NodeInfo getOldAttribute() {
        return oldAttribute;
    }

    /**
     * Get the attributes that replace the old one
     *
     * @return the new attributes
     */
    public AttributeMap getNewAttributes() {
        return newAttributes;
    }

    /**
     * Ask whether namespaces are inherited
     *
     * @return true if they are inherited
     */
    public boolean isInheritNamespaces() {
        return inheritNamespaces;
    }

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) {
        ((MutableNodeInfo) oldAttribute).delete();
        for (AttributeInfo att : newAttributes) {
            element.addAttribute(att.getNodeName(), att.getType(), att.getValue(), 0, inheritNamespaces);
        }
        element.removeTypeAnnotation();
        affectedRootSet.add((MutableNodeInfo) element.getRoot());
    }

    /**
     * Get the target node: the element whose attribute is replaced
     *
     * @return the element
     */
    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    @Override
    public int getApplyPhase() {
        return 3;
    }
}

package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SimpleType;

/**
 * A pending update action to add an attribute to an element. The pending update list applies it with the
 * other attribute actions on that element, after checking for duplicate attribute names.
 */
public class InsertAttributeAction extends PendingUpdateAction {

    private final MutableNodeInfo element;
    private final NodeName attributeName;
    private final SimpleType type;
    private final String value;
    private final int properties;
    private final boolean inheritNamespaces;

    /**
     * Create an InsertAttributeAction
     *
     * @param element       the element to which the attribute is added
     * @param attributeName the name of the new attribute
     * @param type          the type annotation of the new attribute
     * @param value         the string value of the new attribute
     * @param properties    properties of the attribute, for example the ID and IDREF flags
     * @param inherit       true if namespaces are to be inherited
     */
    public InsertAttributeAction(MutableNodeInfo element, NodeName attributeName, SimpleType type,
                                 String value, int properties, boolean inherit) {
        this.element = element;
        this.attributeName = attributeName;
        this.type = type;
        this.value = value;
        this.properties = properties;
        this.inheritNamespaces = inherit;
    }

    /**
     * Get the name of the new attribute
     *
     * @return the attribute name
     */
    public NodeName getAttributeName() {
        return attributeName;
    }

    /**
     * Get the type annotation of the new attribute
     *
     * @return the type annotation
     */
    public SimpleType getNewTypeCode() {
        return type;
    }

    /**
     * Get the string value of the new attribute
     *
     * @return the string value
     */
    public String getNewStringValue() {
        return value;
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
        element.addAttribute(attributeName, type, value, properties, inheritNamespaces);
        element.removeTypeAnnotation();
        affectedRootSet.add((MutableNodeInfo) element.getRoot());
    }

    /**
     * Get the target node: the element that receives the attribute
     *
     * @return the element
     */
    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    @Override
    public int getApplyPhase() {
        return 1;
    }
}

package com.welromex.ee.schema.sdoc;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * A schema document that has been read: either a source schema document, built as a tree of
 * {@link SchemaElement} nodes with an {@link XSDSchemaElement} at the root, or a compiled schema
 * (an SCM document)
 */

public class SchemaDocument {

    private final TreeInfo document;

    /**
     * Create a schema document
     *
     * @param document the tree holding the document
     */

    public SchemaDocument(TreeInfo document) {
        this.document = document;
    }

    /**
     * Get the tree holding the document
     *
     * @return the tree
     */

    public TreeInfo getDocument() {
        return document;
    }

    private NodeInfo getOutermostElement() {
        return (NodeInfo) document.getRootNode().iterateChildAxis(NodeKindType.ELEMENT).next();
    }

    /**
     * Ask whether this is a compiled schema (SCM) document rather than a source schema document
     *
     * @return true if the outermost element is in the SCM namespace
     */

    public boolean isCompiledSchemaDocument() {
        NodeInfo top = getOutermostElement();
        return top != null && top.getNamespaceUri().equals(NamespaceUri.SCM);
    }

    /**
     * Get the xs:schema element of a source schema document
     *
     * @return the xs:schema element, or null if the outermost element is not xs:schema
     */

    public XSDSchemaElement getXSDSchemaElement() {
        NodeInfo top = getOutermostElement();
        return top instanceof XSDSchemaElement ? (XSDSchemaElement) top : null;
    }

    /**
     * Get the target namespace of a source schema document
     *
     * @return the target namespace; the empty namespace if there is none, or if this is not a
     * source schema document
     */

    public NamespaceUri getTargetNamespace() {
        XSDSchemaElement top = getXSDSchemaElement();
        return top == null ? NamespaceUri.NULL : top.getTargetNamespace();
    }
}

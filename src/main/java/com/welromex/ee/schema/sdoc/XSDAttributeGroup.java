package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attributeGroup element in a schema document. A top-level xs:attributeGroup defines a
 * named attribute group; a local one is a reference to a named attribute group.
 */

public class XSDAttributeGroup extends SchemaElement {

    private AttributeGroupDecl attributeGroupDecl;
    private AttributeGroupReference reference;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        if (isTopLevel()) {
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
            processId();
            attributeGroupDecl = new AttributeGroupDecl(config);
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setSchemaDocumentURI(getSystemId());
            attributeGroupDecl.setAttributeGroupName(
                    getComponentNameOrInvalid(atts.getValue(NamespaceUri.NULL, "name"), 1));
        } else {
            String[] allowed = {"id", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            processId();
            StructuredQName name = getComponentNameOrInvalid(atts.getValue(NamespaceUri.NULL, "ref"), 0);
            reference = new AttributeGroupReference(config, name);
            reference.setLocator(this);
        }
    }

    /**
     * Get the attribute group defined by a top-level xs:attributeGroup element
     *
     * @return the attribute group, or null for a reference
     */

    public AttributeGroupDecl getAttributeGroupDecl() {
        return attributeGroupDecl;
    }

    /**
     * Get the reference defined by a local xs:attributeGroup element
     *
     * @return the reference, or null for a top-level definition
     */

    public AttributeGroupReference getAttributeGroupReference() {
        return reference;
    }

    /**
     * Validate the element: a definition contains annotation?, (attribute | attributeGroup)*,
     * anyAttribute?; a reference contains only an optional annotation
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        int stage = 0;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == 578) { // xs:annotation
                if (stage > 0) {
                    mustBeFirstElement("annotation");
                }
                stage = 1;
            } else if (attributeGroupDecl == null) {
                illegalElement(child);
            } else if (fp == 584 || fp == 585) { // xs:attribute, xs:attributeGroup
                if (stage > 2) {
                    error("Element " + child.getDisplayName() + " must precede xs:anyAttribute");
                }
                stage = 2;
            } else if (fp == 580) { // xs:anyAttribute
                if (stage > 2) {
                    duplicateElement("anyAttribute");
                }
                stage = 3;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Add the attribute uses, attribute group references and attribute wildcard defined by the
     * children to the attribute group
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (attributeGroupDecl == null) {
            return;
        }
        AttributeGroupDecl redefined = null;
        if (getParent() instanceof XSDRedefine) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            if (externalSchema != null) {
                redefined = externalSchema.getAttributeGroup(attributeGroupDecl.getAttributeGroupName());
                if (redefined == null) {
                    error("Cannot redefine the attribute group " +
                                  attributeGroupDecl.getAttributeGroupName().getDisplayName() +
                                  " because it is not present in the redefined schema");
                }
            }
        }
        for (NodeInfo child : children()) {
            if (child instanceof XSDAttribute) {
                AttributeUse use = ((XSDAttribute) child).getAttributeUse();
                if (use != null) {
                    attributeGroupDecl.addAttributeUse(use);
                }
                AttributeDecl decl = ((XSDAttribute) child).getAttributeDeclaration();
                if (decl != null) {
                    decl.setContainingAttributeGroup(attributeGroupDecl);
                }
            } else if (child instanceof XSDAttributeGroup) {
                AttributeGroupReference ref = ((XSDAttributeGroup) child).getAttributeGroupReference();
                if (redefined != null && ref.getTargetComponentName().equals(attributeGroupDecl.getAttributeGroupName())) {
                    // within xs:redefine, a reference to the group itself refers to the group being redefined
                    ref = new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(), redefined);
                }
                attributeGroupDecl.addAttributeGroupReference(ref);
            } else if (child instanceof XSDAnyAttribute) {
                attributeGroupDecl.setAnyAttribute(((XSDAnyAttribute) child).getWildcard());
            }
        }
        if (redefined != null) {
            attributeGroupDecl.setRedefinitionLevel(redefined.getRedefinitionLevel() + 1);
            ((XSDRedefine) getParent()).getRedefinedSchema().addAttributeGroup(attributeGroupDecl);
        }
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Unique;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:key, xs:keyref or xs:unique element in a schema document, within an xs:element. With a
 * name attribute it defines an identity constraint, whose selector and fields are defined by its
 * children; with a ref attribute (XSD 1.1) it refers to an identity constraint defined elsewhere.
 * Either way, the containing element declaration receives a reference to the constraint.
 */

public class XSDIdentityConstraint extends SchemaElement {

    private IdentityConstraint constraint;
    private IdentityConstraintReference reference;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        String kind = getLocalPart();
        if (kind.equals("keyref")) {
            String[] allowed = {"id", "name", "ref", "refer"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "name", "ref"};
            allowAttributes(atts, allowed);
        }
        processId();
        int kindCode = kind.equals("key") ? 599 : kind.equals("keyref") ? 600 : 625; // xs:key, xs:keyref, xs:unique

        String name = atts.getValue(NamespaceUri.NULL, "name");
        String ref = atts.getValue(NamespaceUri.NULL, "ref");
        if (ref != null) {
            if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The ref attribute of " + getDisplayName() + " requires XSD 1.1 to be enabled");
            }
            if (name != null) {
                mutuallyExclusiveAttributes("name", "ref");
            }
            checkMutuallyExclusiveAttributes("refer", "ref");
            reference = new IdentityConstraintReference(getComponentNameOrInvalid(ref, 0), kindCode, config, this);
            return;
        }

        if (name == null) {
            missingAttribute("name");
        }
        StructuredQName constraintName = getComponentNameOrInvalid(name, 1);
        switch (kind) {
            case "key":
                constraint = new Key();
                break;
            case "keyref":
                String refer = atts.getValue(NamespaceUri.NULL, "refer");
                if (refer == null) {
                    missingAttribute("refer");
                }
                constraint = new KeyRef(config, getComponentNameOrInvalid(refer, 0));
                break;
            default:
                constraint = new Unique();
                break;
        }
        constraint.setConfiguration(config);
        constraint.setLocator(this);
        constraint.setSchemaDocumentURI(getSystemId());
        constraint.setConstraintName(constraintName);

        PreparedSchema schema = getSchema();
        if (name != null && schema.getIdentityConstraint(constraintName) != null) {
            duplicate("identity constraint", constraintName);
        } else {
            schema.addIdentityConstraint(constraint);
        }
        reference = new IdentityConstraintReference(constraintName, kindCode, config, this);
        reference.setTarget(constraint);
    }

    /**
     * Get the reference to the identity constraint, for the containing element declaration
     *
     * @return the reference to the constraint defined or referenced by this element
     */

    public IdentityConstraintReference getConstraintReference() {
        return reference;
    }

    /**
     * Validate the element: with a name, annotation?, selector, field+; with a ref, only an
     * optional annotation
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
            } else if (constraint == null) {
                illegalElement(child);
            } else if (fp == 618) { // xs:selector
                if (stage >= 2) {
                    duplicateElement("selector");
                }
                stage = 2;
            } else if (child instanceof XSDFieldOrSelector) { // xs:field
                if (stage < 2) {
                    error("The xs:selector element must precede the xs:field elements");
                }
                stage = 3;
            } else {
                illegalElement(child);
            }
        }
        if (constraint != null && stage < 3) {
            error("Element " + getDisplayName() + " must have an xs:selector child and at least one xs:field child");
        }
    }

    /**
     * Attach the selector and fields defined by the children to the identity constraint
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (constraint == null) {
            return;
        }
        for (NodeInfo child : children()) {
            if (child instanceof XSDFieldOrSelector) {
                if (((XSDFieldOrSelector) child).getFieldOrSelector() instanceof IdentitySelector) {
                    constraint.setSelector((IdentitySelector) ((XSDFieldOrSelector) child).getFieldOrSelector());
                } else if (((XSDFieldOrSelector) child).getFieldOrSelector() instanceof IdentityField) {
                    constraint.addField((IdentityField) ((XSDFieldOrSelector) child).getFieldOrSelector());
                }
            }
        }
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:group element in a schema document. A top-level xs:group defines a named model group; a
 * local one is a particle that refers to a named model group.
 */

public class XSDGroup extends SchemaElement {

    private ModelGroupDefinition groupDeclaration;
    private ModelGroupParticle particle;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        if (isTopLevel()) {
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
            processId();
            groupDeclaration = new ModelGroupDefinition(config, this);
            groupDeclaration.setModelGroupName(getComponentNameOrInvalid(atts.getValue(NamespaceUri.NULL, "name"), 1));
            groupDeclaration.setSchemaDocumentURI(getSystemId());
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            processId();
            particle = new ModelGroupParticle(config, this);
            particle.setTargetComponentName(getComponentNameOrInvalid(atts.getValue(NamespaceUri.NULL, "ref"), 0));
            String min = atts.getValue(NamespaceUri.NULL, "minOccurs");
            String max = atts.getValue(NamespaceUri.NULL, "maxOccurs");
            int minOccurs = min == null ? 1 : parseOccurrence("minOccurs", min);
            int maxOccurs = max == null ? 1 : parseOccurrence("maxOccurs", max);
            if (minOccurs >= 0) {
                particle.setMinOccurs(minOccurs);
            }
            if (maxOccurs >= -1) {
                particle.setMaxOccurs(maxOccurs);
                if (maxOccurs != Particle.UNBOUNDED && minOccurs > maxOccurs) {
                    error("The value of @minOccurs must not exceed the value of @maxOccurs");
                }
            }
        }
    }

    /**
     * Get the named model group defined by a top-level xs:group element
     *
     * @return the model group definition, or null for a reference
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    /**
     * Get the particle defined by a local xs:group element (a reference)
     *
     * @return the particle, or null for a top-level definition
     */

    public ModelGroupParticle getParticle() {
        return particle;
    }

    /**
     * Validate the element: a definition contains an optional annotation followed by exactly one
     * xs:sequence, xs:choice or xs:all; a reference contains only an optional annotation
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        int compositors = 0;
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            if (child.getFingerprint() == 578) { // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                } else if (compositors > 0) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (child instanceof XSDCompositor && groupDeclaration != null) {
                compositors++;
            } else {
                illegalElement(child);
            }
        }
        if (groupDeclaration != null && compositors != 1) {
            error("A named model group must contain exactly one xs:sequence, xs:choice or xs:all element");
        }
    }

    /**
     * Add the compositor particle to a named model group; within xs:redefine, link the group to
     * the group that it redefines
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (groupDeclaration == null) {
            return;
        }
        for (NodeInfo child : children()) {
            if (child instanceof XSDCompositor) {
                groupDeclaration.addParticle(((XSDCompositor) child).getParticle());
            }
        }
        if (getParent() instanceof XSDRedefine) {
            XSDRedefine redefine = (XSDRedefine) getParent();
            PreparedSchema externalSchema = redefine.getExternalSchema();
            PreparedSchema redefinedSchema = redefine.getRedefinedSchema();
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            ModelGroupDefinition old = externalSchema.getGroup(groupDeclaration.getModelGroupName());
            if (old == null) {
                error("Cannot redefine the group " + groupDeclaration.getModelGroupName().getDisplayName() +
                              " because it is not present in the redefined schema");
                return;
            }
            // A reference to the group itself refers to the group being redefined; without such a
            // reference, the new group must be a restriction of the old one
            if (!redirectSelfReferences(groupDeclaration, old)) {
                groupDeclaration.setRedefinedModelGroupDefinition(old);
            }
            groupDeclaration.setRedefinitionLevel(old.getRedefinitionLevel() + 1);
            redefinedSchema.addGroup(groupDeclaration);
        }
    }

    private boolean redirectSelfReferences(ModelGroup group, ModelGroupDefinition old) {
        boolean found = false;
        for (Particle p : group.getParticles()) {
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle) p;
                if (!mgp.isResolved()) {
                    if (groupDeclaration.getModelGroupName().equals(mgp.getTargetComponentName())) {
                        mgp.setTarget(old);
                        found = true;
                    }
                } else {
                    try {
                        found |= redirectSelfReferences(mgp.getGroup(), old);
                    } catch (MissingComponentException e) {
                        // not reached: the particle is resolved
                    }
                }
            }
        }
        return found;
    }
}

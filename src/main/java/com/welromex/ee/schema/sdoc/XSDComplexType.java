package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:complexType element in a schema document. It builds a {@link UserComplexType}: the
 * properties of the type come from its own attributes, and its content (particle, attribute uses,
 * attribute wildcard, assertions and open content) from its children, or from the children of the
 * xs:restriction or xs:extension element within its xs:simpleContent or xs:complexContent child.
 */

public class XSDComplexType extends SchemaElement {

    private UserComplexType complexType;
    private boolean isRedefinition;
    private boolean mixed = false;
    private boolean defaultAttributesApply = true;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        XSDSchemaElement schemaElement = getXSDSchemaElement();
        PreparedSchema schema = getSchema();
        isRedefinition = getParent() instanceof XSDRedefine;

        if (isTopLevel()) {
            String[] allowed = {"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"defaultAttributesApply", "id", "mixed"};
            allowAttributes(atts, allowed);
        }
        processId();

        complexType = new UserComplexType(config, this);
        complexType.setSchemaDocumentURI(getParent().getSystemId());

        String name = atts.getValue(NamespaceUri.NULL, "name");
        if (name != null) {
            StructuredQName typeName;
            try {
                typeName = getComponentName(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                typeName = StandardNames.SQ_XS_INVALID_NAME;
            }
            int fp = getNamePool().allocateFingerprint(typeName.getNamespaceUri(), typeName.getLocalPart());
            complexType.setTypeName(typeName, fp);
            if (!isRedefinition && schema.getSchemaType(typeName) != null && fp > 1023) {
                duplicate("type", typeName);
            }
        } else {
            // An anonymous type gets a generated name and is added to the schema here. Named
            // top-level types are added by the schema element's postValidate.
            NodeName nn = allocateAnonymousTypeCode();
            complexType.setTypeName(nn.getStructuredQName(), nn.getFingerprint());
            schema.addType(complexType);
        }

        // the shorthand form is a restriction of xs:anyType; xs:simpleContent and
        // xs:complexContent children replace these settings
        TypeReference anyType = new TypeReference(StandardNames.XS_ANY_TYPE, config, this);
        anyType.setTarget(AnyType.getInstance());
        complexType.setBaseTypeReference(anyType);
        complexType.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);

        String attValue = atts.getValue(NamespaceUri.NULL, "abstract");
        if (attValue != null) {
            complexType.setAbstract(parseBooleanAttribute("abstract", attValue));
        }

        attValue = atts.getValue(NamespaceUri.NULL, "block");
        complexType.setBlock(attValue == null
                                     ? schemaElement.getBlockDefault() & 3
                                     : parseFinalOrBlock("block", attValue, 3));

        attValue = atts.getValue(NamespaceUri.NULL, "final");
        complexType.setFinalProhibitions(attValue == null
                                                 ? schemaElement.getFinalDefault() & 3
                                                 : parseFinalOrBlock("final", attValue, 3));

        attValue = atts.getValue(NamespaceUri.NULL, "mixed");
        if (attValue != null) {
            mixed = parseBooleanAttribute("mixed", attValue);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "defaultAttributesApply");
        if (attValue != null) {
            if (schemaElement.getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The defaultAttributesApply attribute requires XSD 1.1 to be enabled");
            }
            defaultAttributesApply = parseBooleanAttribute("defaultAttributesApply", attValue);
        }
    }

    /**
     * Get the complex type defined by this element
     *
     * @return the complex type
     */

    public UserComplexType getComplexType() {
        return complexType;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleContent && mixed) {
                error("A complex type with simple content cannot be mixed");
            }
        }
    }

    /**
     * Content model of xs:complexType: annotation?, (simpleContent | complexContent |
     * (openContent?, (group | all | choice | sequence)?, (attribute | attributeGroup)*,
     * anyAttribute?, assert*)). State 2 is reached after simpleContent or complexContent, and
     * allows nothing more. Every state is final.
     */
    private static final int[] particleAndAttributes = {596, 576, 586, 619, 584, 585, 580, 582};
    private static final int[][] stateTerms = {
            {578, 620, 587, 612, 596, 576, 586, 619, 584, 585, 580, 582},
            {620, 587, 612, 596, 576, 586, 619, 584, 585, 580, 582},
            {},
            particleAndAttributes,
            {584, 585, 580, 582},
            {584, 585, 580, 582},
            {582},
            {582}
    };
    private static final int[][] stateTargets = {
            {1, 2, 2, 3, 4, 4, 4, 4, 5, 5, 6, 7},
            {2, 2, 3, 4, 4, 4, 4, 5, 5, 6, 7},
            {},
            {4, 4, 4, 4, 5, 5, 6, 7},
            {5, 5, 6, 7},
            {5, 5, 6, 7},
            {7},
            {7}
    };

    /**
     * Build the content of the complex type from the children, now that they have been validated
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        SchemaElement container = this;
        boolean simpleContent = false;
        boolean effectiveMixed = mixed;
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleContent || child instanceof XSDComplexContent) {
                simpleContent = child instanceof XSDSimpleContent;
                if (child instanceof XSDComplexContent && ((XSDComplexContent) child).getMixed() != null) {
                    effectiveMixed = ((XSDComplexContent) child).getMixed();
                }
                for (NodeInfo grandchild : child.children()) {
                    if (grandchild instanceof XSDRestriction || grandchild instanceof XSDExtension) {
                        container = (SchemaElement) grandchild;
                    }
                }
            }
        }
        if (container instanceof XSDRestriction) {
            TypeReference base = ((XSDRestriction) container).getBaseTypeReference();
            if (base != null) {
                complexType.setBaseTypeReference(base);
            }
            complexType.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        } else if (container instanceof XSDExtension) {
            TypeReference base = ((XSDExtension) container).getBaseTypeReference();
            if (base != null) {
                complexType.setBaseTypeReference(base);
            }
            complexType.setDerivationMethod(SchemaType.DERIVATION_EXTENSION);
        }

        Particle particle = null;
        Wildcard openContent = null;
        String openContentMode = null;
        boolean hasOpenContent = false;
        for (NodeInfo child : container.children()) {
            if (child instanceof XSDCompositor) {
                particle = ((XSDCompositor) child).getParticle();
            } else if (child instanceof XSDGroup) {
                particle = ((XSDGroup) child).getParticle();
            } else if (child instanceof XSDAttribute) {
                AttributeUse use = ((XSDAttribute) child).getAttributeUse();
                if (use != null) {
                    complexType.addAttributeUse(use);
                }
            } else if (child instanceof XSDAttributeGroup) {
                AttributeGroupReference ref = ((XSDAttributeGroup) child).getAttributeGroupReference();
                if (ref != null) {
                    complexType.addAttributeGroupReference(ref);
                }
            } else if (child instanceof XSDAnyAttribute) {
                complexType.setAnyAttribute(((XSDAnyAttribute) child).getWildcard());
            } else if (child instanceof XSDAssert && child.getFingerprint() == 582) { // xs:assert
                complexType.addAssertion(((XSDAssert) child).getAssertion());
            } else if (child instanceof XSDOpenContent) {
                hasOpenContent = true;
                openContent = ((XSDOpenContent) child).getWildcard();
                openContentMode = ((XSDOpenContent) child).getMode();
            }
        }

        if (simpleContent) {
            complexType.setVariety(ComplexVariety.SIMPLE);
            SimpleTypeDefinition contentType = container instanceof XSDRestriction
                    ? ((XSDRestriction) container).getSimpleContentType()
                    : ((XSDExtension) container).getSimpleContentType();
            if (contentType != null) {
                TypeReference ref = new TypeReference(contentType.getFingerprint(), config, this);
                ref.setTarget(contentType);
                complexType.setSimpleContentTypeReference(ref);
            }
        } else {
            if (particle != null) {
                complexType.setParticle(particle);
            }
            // With no element content of its own, a type derived by extension has the content of
            // its base type, so it is not given empty content here
            if (effectiveMixed) {
                complexType.setVariety(ComplexVariety.MIXED);
            } else if (isEmptyParticle(particle) && !(container instanceof XSDExtension)) {
                complexType.setVariety(ComplexVariety.EMPTY);
            } else {
                complexType.setVariety(ComplexVariety.ELEMENT_ONLY);
            }

            // Open content: the type's own xs:openContent, or failing that the schema document's
            // xs:defaultOpenContent, which applies to an empty content model only if appliesToEmpty
            XSDSchemaElement schemaElement = getXSDSchemaElement();
            if (hasOpenContent) {
                complexType.setOpenContentWildcard(openContent, openContentMode, true);
            } else if (schemaElement.getDefaultOpenContentWildcard() != null) {
                complexType.setOpenContentWildcard(schemaElement.getDefaultOpenContentWildcard(),
                                                   schemaElement.getDefaultOpenContentMode(),
                                                   schemaElement.defaultOpenContentAppliesToEmpty());
            }
        }

        // The schema document's defaultAttributes apply unless defaultAttributesApply="false"
        if (defaultAttributesApply) {
            AttributeGroupReference defaultAttributes =
                    getXSDSchemaElement().getDefaultAttributeGroupReference();
            if (defaultAttributes != null) {
                complexType.addAttributeGroupReference(defaultAttributes);
            }
        }

        if (isRedefinition) {
            redefine(compiler);
        }
    }

    /**
     * Ask whether the explicit content of a complex type is empty: no particle, a particle that
     * cannot occur, or an empty sequence or all group, or an empty choice with minOccurs="0"
     */

    private static boolean isEmptyParticle(Particle particle) {
        if (particle == null || particle.getMaxOccurs() == 0) {
            return true;
        }
        if (particle instanceof ModelGroupParticle && ((ModelGroupParticle) particle).isResolved()) {
            try {
                ModelGroup group = ((ModelGroupParticle) particle).getGroup();
                return group.isEmpty() &&
                        (!group.getCompositorName().equals("choice") || particle.getMinOccurs() == 0);
            } catch (MissingComponentException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A complex type within xs:redefine must be derived from the type of the same name in the
     * redefined schema document. That type is renamed, and becomes the base type of the
     * redefining type.
     */

    private void redefine(SchemaCompiler compiler) throws SchemaException {
        XSDRedefine redefine = (XSDRedefine) getParent();
        PreparedSchema externalSchema = redefine.getExternalSchema();
        PreparedSchema redefinedSchema = redefine.getRedefinedSchema();
        if (externalSchema == null || redefinedSchema == null) {
            return;
        }
        if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
            error("A redefined complex type must be derived from the type with the same name");
            return;
        }
        SchemaType oldType = externalSchema.getSchemaType(complexType.getTypeName());
        if (!(oldType instanceof UserComplexType)) {
            error("Cannot redefine the complex type " + complexType.getDescription() +
                          " because it is not present in the redefined schema");
            return;
        }
        UserComplexType old = (UserComplexType) oldType;
        complexType.setRedefinitionLevel(old.getRedefinitionLevel() + 1);
        // Give the old type a new, unique name so that it can serve as the base type
        NamePool pool = getNamePool();
        NamespaceUri uri = getXSDSchemaElement().getTargetNamespace();
        String newLocalName = complexType.getName() + "_" + complexType.hashCode();
        int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
        old.setTypeName(new StructuredQName(complexType.getTypeName().getPrefix(), uri, newLocalName), newFingerprint);
        TypeReference ref = new TypeReference(newFingerprint, complexType.getConfiguration(), this);
        ref.setTarget(old);
        complexType.setBaseTypeReference(ref);
        redefinedSchema.addType(old);
        redefinedSchema.addType(complexType);
    }
}

package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:restriction element in a schema document. Within xs:simpleType, it records the base type
 * and the facets of the simple type being defined. Within xs:simpleContent, it defines the simple
 * content type of the complex type: an anonymous restriction of the base type (or of the
 * xs:simpleType child) by the facets. Within xs:complexContent, the containing xs:complexType reads
 * the base type and the content from this element.
 */

public class XSDRestriction extends SchemaElement {

    /**
     * Bits for the kinds of child allowed in the different contexts, in the order in which the
     * children must appear
     */
    static final int ANNOTATION = 1;
    static final int SIMPLE_TYPE = 2;
    static final int FACETS = 4;
    static final int OPEN_CONTENT = 8;
    static final int PARTICLE = 16;
    static final int ATTRIBUTES = 32;
    static final int ANY_ATTRIBUTE = 64;
    static final int ASSERTS = 128;

    /**
     * The simple type being restricted: the one defined by the containing xs:simpleType, or the
     * simple content type of the containing complex type
     */
    private SimpleTypeDefinition typeDefinition;
    private TypeReference baseTypeReference;
    private boolean foundBase = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        NodeInfo parent = getParent();
        String base = atts.getValue(NamespaceUri.NULL, "base");
        int baseFingerprint = -1;
        if (base != null) {
            foundBase = true;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        } else if (!(parent instanceof XSDSimpleType)) {
            missingAttribute("base");
        }

        if (parent instanceof XSDSimpleType) {
            typeDefinition = getContainingSimpleType();
            typeDefinition.setDerivationMethodName("restriction");
            if (baseFingerprint != -1) {
                checkPermittedType(baseFingerprint, base, "the base of a simple type");
                typeDefinition.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
            }
        } else if (baseFingerprint != -1) {
            baseTypeReference = new TypeReference(baseFingerprint, config, this);
            if (parent instanceof XSDSimpleContent) {
                typeDefinition = makeSimpleContentType(this, baseFingerprint);
            }
        }
    }

    /**
     * Make the anonymous simple type that is the content type of a complex type with simple content.
     * It is a restriction of the base type named in the xs:restriction or xs:extension element:
     * if that is a complex type, of its simple content type.
     *
     * @param element         the xs:restriction or xs:extension element
     * @param baseFingerprint the fingerprint of the base type
     * @return the simple type definition, which has been added to the schema
     */

    static SimpleTypeDefinition makeSimpleContentType(SchemaElement element, int baseFingerprint) {
        EnterpriseConfiguration config = (EnterpriseConfiguration) element.getConfiguration();
        SimpleTypeDefinition def = new SimpleTypeDefinition(config);
        def.setLocator(element);
        def.setSchemaDocumentURI(element.getSystemId());
        NodeName nn = element.allocateAnonymousTypeCode();
        def.setTypeName(nn.getStructuredQName(), nn.getFingerprint());
        def.setDerivationMethodName("restriction");
        def.setBaseTypeReference(new TypeReference(baseFingerprint, config, element));
        element.getSchema().addType(def);
        return def;
    }

    /**
     * Get the reference to the base type, in a complex type
     *
     * @return the reference to the type named in the base attribute, or null within xs:simpleType
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the simple content type defined by this restriction, within xs:simpleContent
     *
     * @return the simple content type, or null in other contexts
     */

    public SimpleTypeDefinition getSimpleContentType() {
        return getParent() instanceof XSDSimpleContent ? typeDefinition : null;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        NodeInfo parent = getParent();
        if (parent instanceof XSDSimpleType) {
            checkDerivationContent(this, ANNOTATION | SIMPLE_TYPE | FACETS);
        } else if (parent instanceof XSDSimpleContent) {
            checkDerivationContent(this, ANNOTATION | SIMPLE_TYPE | FACETS | ATTRIBUTES | ANY_ATTRIBUTE | ASSERTS);
        } else {
            checkDerivationContent(this, ANNOTATION | OPEN_CONTENT | PARTICLE | ATTRIBUTES | ANY_ATTRIBUTE | ASSERTS);
        }
        if (parent instanceof XSDSimpleType) {
            boolean foundSimpleType = false;
            for (NodeInfo child : children()) {
                if (child instanceof XSDSimpleType) {
                    foundSimpleType = true;
                    if (foundBase) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    }
                }
            }
            if (!foundBase && !foundSimpleType) {
                error("A <restriction> element must either have a @base attribute or a <simpleType> child");
            }
        }
    }

    /**
     * Check the children of an xs:restriction or xs:extension element. Each kind of child may
     * appear only in the allowed contexts, and only in the order of the constants ANNOTATION ...
     * ASSERTS; attributes, attribute groups, facets and assertions may repeat.
     *
     * @param element the xs:restriction or xs:extension element
     * @param allowed the kinds of child allowed in this context
     */

    static void checkDerivationContent(SchemaElement element, int allowed) {
        int stage = 0;
        for (NodeInfo child : element.children()) {
            int kind = kindOfChild(child);
            if ((kind & allowed) == 0) {
                element.illegalElement(child);
                continue;
            }
            boolean repeatable = kind == FACETS || kind == ATTRIBUTES || kind == ASSERTS;
            if (kind < stage || (kind == stage && !repeatable)) {
                element.error("Element " + child.getDisplayName() + " is not allowed at this position within " +
                                      element.getDisplayName());
            }
            stage = Math.max(stage, kind);
        }
    }

    private static int kindOfChild(NodeInfo child) {
        if (child instanceof XSDFacet || child instanceof XSDPreprocess) {
            return FACETS;
        }
        switch (child.getFingerprint()) {
            case 578: // xs:annotation
                return ANNOTATION;
            case 621: // xs:simpleType
                return SIMPLE_TYPE;
            case 583: // xs:assertion
                return FACETS;
            case 612: // xs:openContent
                return OPEN_CONTENT;
            case 596: // xs:group
            case 576: // xs:all
            case 586: // xs:choice
            case 619: // xs:sequence
                return PARTICLE;
            case 584: // xs:attribute
            case 585: // xs:attributeGroup
                return ATTRIBUTES;
            case 580: // xs:anyAttribute
                return ANY_ATTRIBUTE;
            case 582: // xs:assert
                return ASSERTS;
            default:
                return 0;
        }
    }

    /**
     * Attach the simple type child (as the base type) and the facets to the simple type being
     * restricted
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (typeDefinition == null) {
            return;
        }
        for (NodeInfo child : children()) {
            if (child instanceof XSDSimpleType) {
                SimpleTypeDefinition base = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(base.getFingerprint(), (EnterpriseConfiguration) getConfiguration(), child);
                ref.setTarget(base);
                typeDefinition.setBaseTypeReference(ref);
                base.setContextComponent(typeDefinition);
            } else if (child instanceof XSDFacet) {
                Facet facet = ((XSDFacet) child).getFacet();
                if (facet != null) {
                    typeDefinition.addFacet(facet);
                }
            } else if (child instanceof XSDPreprocess) {
                typeDefinition.addFacet(((XSDPreprocess) child).getFacet());
            } else if (child instanceof XSDAssert && child.getFingerprint() == 583) { // xs:assertion
                typeDefinition.addFacet(new AssertionFacet(((XSDAssert) child).getAssertion()));
            }
        }
    }
}

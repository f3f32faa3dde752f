package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:extension element in a schema document, within xs:simpleContent or xs:complexContent.
 * The containing xs:complexType element reads the base type and the content from this element.
 * Within xs:simpleContent, the simple content type is the simple content type of the base type
 * (or the base type itself, if it is simple).
 */

public class XSDExtension extends SchemaElement {

    private TypeReference baseTypeReference;
    private SimpleTypeDefinition simpleContentType;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();
        String base = atts.getValue(NamespaceUri.NULL, "base");
        if (base == null) {
            missingAttribute("base");
            return;
        }
        try {
            int baseFingerprint = getFingerprint(base, 0);
            baseTypeReference = new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            if (getParent() instanceof XSDSimpleContent) {
                simpleContentType = XSDRestriction.makeSimpleContentType(this, baseFingerprint);
            }
        } catch (SchemaException err) {
            error(err.getMessage());
        }
    }

    /**
     * Get the reference to the base type
     *
     * @return the reference to the type named in the base attribute
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the simple content type, within xs:simpleContent
     *
     * @return the simple content type, or null within xs:complexContent
     */

    public SimpleTypeDefinition getSimpleContentType() {
        return simpleContentType;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getParent() instanceof XSDSimpleContent) {
            XSDRestriction.checkDerivationContent(this, XSDRestriction.ANNOTATION | XSDRestriction.ATTRIBUTES |
                    XSDRestriction.ANY_ATTRIBUTE | XSDRestriction.ASSERTS);
        } else {
            XSDRestriction.checkDerivationContent(this, XSDRestriction.ANNOTATION | XSDRestriction.OPEN_CONTENT |
                    XSDRestriction.PARTICLE | XSDRestriction.ATTRIBUTES | XSDRestriction.ANY_ATTRIBUTE |
                    XSDRestriction.ASSERTS);
        }
    }
}

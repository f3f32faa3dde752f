/*
 * Builds a Notation declaration from an xs:notation element, taking its required name and its
 * public and system identifiers, and getNotation returns the result.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Notation;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:notation element in a schema document: a notation declaration
 */

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        requireAttribute(atts, "name");
        processId();

        // The notation is created before the identifiers are checked, so getNotation returns a
        // named notation even when both identifiers are missing.
        notation = new Notation((EnterpriseConfiguration) getConfiguration(), this);
        notation.setSchemaDocumentURI(getSystemId());
        notation.setNotationName(getComponentNameOrInvalid(atts.getValue(NamespaceUri.NULL, "name"), 1));

        String publicId = atts.getValue(NamespaceUri.NULL, "public");
        String systemId = atts.getValue(NamespaceUri.NULL, "system");
        // At least one identifier is required; each one present is stored on its own, so either or
        // both may be set and an absent one stays unset.
        if (publicId == null && systemId == null) {
            error("An xs:notation element must have a @public or a @system attribute, or both");
        }
        if (publicId != null) {
            notation.setNotationPublicId(publicId);
        }
        if (systemId != null) {
            notation.setNotationSystemId(systemId);
        }
    }

    /**
     * Get the notation declaration defined by this element
     *
     * @return the notation
     */

    public Notation getNotation() {
        return notation;
    }
}

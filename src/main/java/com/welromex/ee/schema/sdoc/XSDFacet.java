/*
 * Turns one facet element into a Facet object during prepareAttributes, and getFacet returns it to
 * the parent xs:restriction. The facet name is checked against the schema language version and the
 * value attribute is required. The optional fixed, saxon:message and, for patterns, saxon:flags
 * attributes are then applied in that order. Pattern facets are compiled here, so a bad regular
 * expression is caught when the schema document is read; validate only checks that the parent is
 * xs:restriction.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * A facet element in a schema document: one of the XSD constraining facets (xs:length,
 * xs:pattern, xs:enumeration, xs:minInclusive ...) or one of the extension facets (saxon:order,
 * saxon:distinct). The containing xs:restriction element adds the facet to the simple type.
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"fixed", "id", "value"};
        allowAttributes(atts, allowed);
        processId();

        String name = getLocalPart();
        int version = getXSDSchemaElement().getSchemaCompiler().getLanguageVersion();
        // Which facet names exist depends on the XSD version in force; returning early leaves
        // facet null, which getFacet reports as an element in error.
        if (!Facet.isFacetName(name, version)) {
            error("The " + getDisplayName() + " facet is not available in this version of XML Schema");
            return;
        }
        String value = atts.getValue(NamespaceUri.NULL, "value");
        if (value == null) {
            missingAttribute("value");
            return;
        }
        // A value that makeFacet rejects is reported with its message and leaves facet null.
        try {
            facet = Facet.makeFacet(name, value, getConfiguration(), getAllNamespaces());
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        String fixed = atts.getValue(NamespaceUri.NULL, "fixed");
        if (fixed != null) {
            if (facet instanceof PatternFacet) {
                error("The pattern facet cannot be fixed");
            }
            facet.setFixed(parseBooleanAttribute("fixed", fixed));
        }
        String message = atts.getValue(NamespaceUri.SAXON, "message");
        if (message != null) {
            facet.setMessage(message);
        }
        if (facet instanceof PatternFacet) {
            String flags = atts.getValue(NamespaceUri.SAXON, "flags");
            if (flags != null) {
                ((PatternFacet) facet).setFlags(flags);
            }
            // Compilation collects non-fatal warnings into this list and each is reported; on
            // failure the facet is cleared so the restriction receives null rather than an
            // uncompiled pattern.
            List<String> warnings = new ArrayList<>();
            try {
                ((PatternFacet) facet).compile(warnings);
                for (String warning : warnings) {
                    warning(warning);
                }
            } catch (SchemaException err) {
                error("Invalid regular expression in pattern facet: " + err.getMessage());
                facet = null;
            }
        }
    }

    /**
     * Get the facet defined by this element
     *
     * @return the facet, or null if the element is in error
     */

    public Facet getFacet() {
        return facet;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if (!(getParent() instanceof XSDRestriction)) {
            error("Element " + getDisplayName() + " must be a child of xs:restriction");
        }
    }
}

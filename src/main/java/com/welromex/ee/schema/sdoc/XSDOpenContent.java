package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:openContent element in a schema document (XSD 1.1), within a complex type: it allows
 * elements matching its xs:any wildcard to appear in the content, interleaved with the elements of
 * the content model or after them, depending on the mode.
 */

public class XSDOpenContent extends SchemaElement {

    private String mode = "interleave";
    private Wildcard wildcard;

    @Override
    protected void prepareAttributes() throws SchemaException {
        if (getXSDSchemaElement().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The " + getDisplayName() + " element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        if (this instanceof XSDDefaultOpenContent) {
            String[] allowed = {"appliesToEmpty", "id", "mode"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "mode"};
            allowAttributes(atts, allowed);
        }
        processId();
        String attValue = atts.getValue(NamespaceUri.NULL, "mode");
        if (attValue != null) {
            attValue = attValue.trim();
            if (attValue.equals("interleave") || attValue.equals("suffix") ||
                    (attValue.equals("none") && !(this instanceof XSDDefaultOpenContent))) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, null);
            }
        }
    }

    /**
     * Get the mode
     *
     * @return "none", "interleave" or "suffix"
     */

    public String getMode() {
        return mode;
    }

    /**
     * Get the wildcard, defined by the xs:any child
     *
     * @return the wildcard, or null if there is no xs:any child
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Validate the element: annotation?, any? (the xs:any being required unless the mode is none)
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAny = false;
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == 578) { // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                } else if (foundAny) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 579) { // xs:any
                if (foundAny) {
                    duplicateElement("any");
                } else if (mode.equals("none")) {
                    error("When mode=\"none\", " + getDisplayName() + " must not contain an xs:any element");
                }
                foundAny = true;
            } else {
                illegalElement(child);
            }
        }
        if (!foundAny && !mode.equals("none")) {
            error("Element " + getDisplayName() + " must contain an xs:any element");
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            if (child instanceof XSDAny) {
                wildcard = ((XSDAny) child).getParticle().getWildcard();
            }
        }
    }
}

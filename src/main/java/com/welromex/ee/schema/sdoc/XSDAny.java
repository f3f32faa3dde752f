/*
 * Builds an element wildcard particle from the attributes of xs:any. It sets which namespaces and
 * names are allowed or excluded, how contents are processed, and how many times the wildcard may
 * occur. Inside xs:openContent the occurrence attributes are not allowed, so the particle keeps
 * the counts it was created with. validate adds a language-version check for notNamespace.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:any element in the schema document: an element wildcard, either as a particle in a content
 * model or as the wildcard of an xs:openContent or xs:defaultOpenContent element
 */

public class XSDAny extends AnnotationParent {

    /**
     * Remains null until prepareAttributes runs.
     */
    private ElementWildcard particle = null;

    /**
     * Ask whether a string is a valid value of the processContents attribute
     *
     * @param value the string
     * @return true if the value is "strict", "lax" or "skip"
     */

    public static boolean isProcessName(String value) {
        // The comparison is case-sensitive, and the value must not be null.
        return value.equals("strict") || value.equals("lax") || value.equals("skip");
    }

    @Override
    protected void prepareAttributes() throws SchemaException {
        particle = new ElementWildcard((EnterpriseConfiguration) getConfiguration());
        particle.setLocator(this);
        Wildcard wildcard = particle.getWildcard();
        wildcard.setLocator(this);
        AttributeMap atts = attributes();
        // A wildcard under open content accepts no minOccurs or maxOccurs.
        if (getParent() instanceof XSDOpenContent) {
            String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        }
        // A wildcard may exclude or include namespaces, but not both.
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue = atts.getValue(NamespaceUri.NULL, "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "processContents");
        if (attValue != null) {
            if (isProcessName(attValue)) {
                wildcard.setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, "Must be strict, lax or skip");
            }
        }

        String min = atts.getValue(NamespaceUri.NULL, "minOccurs");
        String max = atts.getValue(NamespaceUri.NULL, "maxOccurs");
        // An absent value counts as 1, so xs:any with only minOccurs="0" allows 0 to 1 elements.
        int minOccurs = min == null ? 1 : parseOccurrence("minOccurs", min);
        int maxOccurs = max == null ? 1 : parseOccurrence("maxOccurs", max);
        // A negative minOccurs is not stored, and the particle keeps its existing minimum.
        if (minOccurs >= 0) {
            particle.setMinOccurs(minOccurs);
        }
        if (maxOccurs >= -1) {
            particle.setMaxOccurs(maxOccurs);
            // Example: minOccurs="3" with maxOccurs="2" stores both values and reports an error.
            // With an unbounded maximum the comparison is skipped.
            if (maxOccurs != Particle.UNBOUNDED && minOccurs > maxOccurs) {
                error("The value of @minOccurs must not exceed the value of @maxOccurs");
            }
        }

        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // Only notNamespace is tied to XSD 1.1 here. The check runs after the inherited validation
        // of the children.
        if (getAttributeValue(NamespaceUri.NULL, "notNamespace") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
    }

    /**
     * Get the particle (an element wildcard) defined by this element
     *
     * @return the element wildcard
     */

    public ElementWildcard getParticle() {
        return particle;
    }

}

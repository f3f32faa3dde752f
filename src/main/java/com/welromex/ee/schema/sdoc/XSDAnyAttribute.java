/*
 * Turns the attributes of an xs:anyAttribute element into an AttributeWildcard. prepareAttributes
 * builds the wildcard, then rejects unknown attributes and a combined namespace/notNamespace pair.
 * It passes the namespace, notNamespace and notQName lists to inherited helpers that fill the
 * wildcard's inner constraint, and checks processContents against XSDAny's list of names. validate
 * runs later and rejects notNamespace unless the compiler's language version is XSD 1.1.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:anyAttribute element in the schema document
 */

public class XSDAnyAttribute extends AnnotationParent {

    /**
     * Stays null until prepareAttributes runs, so getWildcard returns null if it is called
     * earlier.
     */
    private AttributeWildcard wildcard = null;

    /**
     * Constructor
     */

    public XSDAnyAttribute() {
        
    }
    

    /**
     * Prepare attributes of this element
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        // Created before any checks, so a wildcard exists even when later attribute errors are
        // reported.
        wildcard = new AttributeWildcard((EnterpriseConfiguration) getConfiguration());
        wildcard.setLocator(this);
        AttributeMap atts = attributes();
        String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
        allowAttributes(atts, allowed);
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue = atts.getValue(NamespaceUri.NULL, "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "processContents");
        if (attValue != null) {
            if (XSDAny.isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();

    }

    /**
     * Validate the element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // Read back from the element rather than from prepareAttributes, because the compiler's
        // language version is known here.
        if (getAttributeValue(NamespaceUri.NULL, "notNamespace") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
    }
    
    /**
     * Get the associated wildcard
     *
     * @return the associated wildcard
     */

    public AttributeWildcard getWildcard() {
        return wildcard;
    }

}

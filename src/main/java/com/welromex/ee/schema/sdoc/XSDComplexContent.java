package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:complexContent element in a schema document. The content of the complex type is defined
 * by its xs:restriction or xs:extension child, which the containing xs:complexType element reads.
 */

public class XSDComplexContent extends SchemaElement {

    private Boolean mixed = null;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        String attValue = atts.getValue(NamespaceUri.NULL, "mixed");
        if (attValue != null) {
            mixed = parseBooleanAttribute("mixed", attValue);
        }
    }

    /**
     * Get the value of the mixed attribute, which overrides that of the containing complex type
     *
     * @return the value of the mixed attribute, or null if it is absent
     */

    public Boolean getMixed() {
        return mixed;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkDerivationChild(this);
    }

    /**
     * Check the content of xs:simpleContent or xs:complexContent: an optional annotation followed by
     * exactly one xs:restriction or xs:extension element
     *
     * @param element the xs:simpleContent or xs:complexContent element
     */

    static void checkDerivationChild(SchemaElement element) {
        boolean foundDerivation = false;
        boolean foundAnnotation = false;
        for (NodeInfo child : element.children()) {
            if (child.getFingerprint() == 578) { // xs:annotation
                if (foundAnnotation) {
                    element.duplicateElement("annotation");
                } else if (foundDerivation) {
                    element.mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (child instanceof XSDRestriction || child instanceof XSDExtension) {
                if (foundDerivation) {
                    element.error("Element " + element.getDisplayName() +
                                          " must have exactly one xs:restriction or xs:extension child");
                }
                foundDerivation = true;
            } else {
                element.illegalElement(child);
            }
        }
        if (!foundDerivation) {
            element.error("Element " + element.getDisplayName() + " must have an xs:restriction or xs:extension child");
        }
    }
}

/*
 * Handles an xs:list element inside a simple type definition, filling in that definition's item
 * type and optional token separator. prepareAttributes runs first: it marks the containing type as
 * derived by list, checks the itemType attribute and sets foundItemType, and compiles an optional
 * saxon:separator regular expression. validate then checks the children and uses foundItemType to
 * reject an itemType attribute combined with a simpleType child. postValidate, which runs last,
 * points the item type at an inline simpleType child if there is one.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
* In the <b>one-pass approach</b> the schema elements roughly correspond to elements in a schema
* document. In this instance <code>xs:list</code>
*/


public class XSDList extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    /**
     * Carries the result of prepareAttributes into validate, so prepareAttributes must run first
     * for the mutual-exclusion check to work.
     */
    private boolean foundItemType = false;

    /**
     * Prepare the attributes on this element
     * @throws SchemaException if any attributes are invalid
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("list");

        AttributeMap atts = attributes();
        String[] attNames = {"id", "itemType"};
        allowAttributes(atts, attNames);

        processId();

        String itemTypeName = atts.getValue(NamespaceUri.NULL, "itemType");
        if (itemTypeName!=null) {
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                // If the name cannot be resolved, the error is reported and the method returns, so
                // the saxon:separator attribute is then never processed.
                itemTypeFingerprint = getFingerprint(itemTypeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // fingerprints of built-in types that are non-interoperable or not permitted as list item types
            if (itemTypeFingerprint==634 || itemTypeFingerprint==633) {
                // Both branches report a problem but still fall through, so a type reference is
                // set even for a rejected item type.
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint==StandardNames.XS_ANY_SIMPLE_TYPE ||
                        itemTypeFingerprint==StandardNames.XS_UNTYPED_ATOMIC ||
                        itemTypeFingerprint==630 ||
                        itemTypeFingerprint==StandardNames.XS_NOTATION) {
                error("Type " + itemTypeName + " cannot be used as an item type");
            }
            TypeReference typeRef = new TypeReference(itemTypeFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            typeDefinition.setItemTypeReference(typeRef);
        }

        String separator = atts.getValue(NamespaceUri.SAXON, "separator");
        if (separator != null) {
            List<String> warnings = new ArrayList<>();
            try {
                // The pattern is compiled with XSD 1.1 regex syntax and no flags, and any compiler
                // warnings are passed on after the empty-match check.
                RegularExpression regex = getConfiguration().compileRegularExpression(
                        StringView.tidy(separator), "", "XSD11", warnings);
                // A pattern such as ",?" matches the empty string and is rejected, while "," is
                // accepted; even after the error the regex is still stored as the separator.
                if (regex.matches(EmptyUnicodeString.getInstance())) {
                        error("The regular expression in saxon:separator must not be one that matches a zero-length string");
                }
                for (String message : warnings) {
                    warning(message);
                }
                typeDefinition.setTokenSeparator(regex);
            } catch (XPathException e) {
                error("Error in saxon:separator regular expression: " + e.getMessage());
            }
        }
    }

    /**
      * Validate this element
      * @param compiler The SchemaCompiler which holds details of the schema being compiled
      * @throws SchemaException if invalid
      */

     @Override
     public void validate(SchemaCompiler compiler) throws SchemaException {
         boolean foundAnnotation = false;
         boolean foundSimpleType = false;
         // An annotation must come before any simpleType child, and each may appear at most once.
         // For example, the order simpleType then annotation triggers mustBeFirstElement, and any
         // other child element is reported as illegal.
         for (NodeInfo child : children()) {
             int fp = child.getFingerprint();

             switch (fp) {
                 case 578: // xs:annotation
                     if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                     }
                     if (foundAnnotation) {
                         duplicateElement("annotation");
                     }
                     foundAnnotation = true;
                     break;

                 case 621: // xs:simpleType
                     if (foundItemType) {
                         mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                     }
                     if (foundSimpleType) {
                         duplicateElement("simpleType");
                     }
                     foundSimpleType = true;
                     break;

                 default:
                     illegalElement(child);

             }
         }
         // Exactly one source of the item type is required: neither source gives this error, and
         // both together were already rejected in the loop.
         if (!foundItemType && !foundSimpleType) {
             String err = "A <list> element must either have an @itemType attribute or a <simpleType> child";
             error(err);
         }
     }

    /**
     * Runs after the inline simpleType child has built its definition. The new reference is given
     * its target directly instead of being resolved later by fingerprint, and it replaces any
     * reference set from itemType in prepareAttributes.
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {
                case 621: // xs:simpleType
                    SimpleTypeDefinition itemType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference typeRef = new TypeReference(
                            itemType.getFingerprint(), (EnterpriseConfiguration) getConfiguration(), child);
                    typeRef.setTarget(itemType);
                    typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }

}

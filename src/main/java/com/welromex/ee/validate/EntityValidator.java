/*
 * Unparsed entity names are collected as the document type declaration reports them, and each
 * start tag's attributes are checked against that set before the tag is passed on unchanged. The
 * check only sees entities already notified, so those notifications must arrive before the
 * elements that refer to them.
 */
package com.welromex.ee.validate;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * The EntityValidator checks that every value of an attribute of type xs:ENTITY or xs:ENTITIES
 * is the name of an unparsed entity declared in the document type declaration.
 */

public class EntityValidator extends ValidatingFilter {

    /**
     * Names of the unparsed entities notified so far; a repeated name is stored once.
     */
    private final Set<String> unparsedEntities = new HashSet<>();

    public EntityValidator(Receiver next) {
        super(next);
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        unparsedEntities.add(name);
        super.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        for (AttributeInfo att : attributes) {
            // Comparing the built-in base type catches user types derived from xs:ENTITY or
            // xs:ENTITIES as well as the built-ins themselves.
            int base = att.getType().getBuiltInBaseType().getFingerprint();
            if (base == StandardNames.XS_ENTITY || base == StandardNames.XS_ENTITIES) {
                // An xs:ENTITIES value is a whitespace-separated list, so " pic1  pic2 " is
                // checked as "pic1" and "pic2".
                for (String entity : att.getValue().trim().split("\\s+")) {
                    if (!unparsedEntities.contains(entity)) {
                        ValidationFailure failure = new ValidationFailure("The value " + Err.wrap(entity, Err.VALUE) +
                                " of attribute " + Err.wrap(att.getNodeName().getDisplayName(), Err.ATTRIBUTE) +
                                " is not the name of a declared unparsed entity");
                        failure.setSchemaType(att.getType());
                        // One failure is reported for each undeclared name, located at the
                        // attribute.
                        reportValidationError(failure, false, att.getLocation());
                    }
                }
            }
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }
}

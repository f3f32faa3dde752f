// Stand-in for the engine class Schema: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.gnode.GNodeType;

public interface Schema {

    Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location);

    Receiver getElementValidator(Receiver receiver, ParseOptions options, Location location) throws XPathException;

    boolean includesTargetNamespace(NamespaceUri targetNamespace);

    SchemaType getSchemaType(StructuredQName name);

    SimpleType validateAttribute(StructuredQName attributeName, UnicodeString stringValue, int validationAction)
            throws ValidationException, MissingComponentException;

    IElementDecl getElementDecl(int fingerprint);

    IElementDecl getElementDecl(StructuredQName name);

    IAttributeDecl getAttributeDecl(StructuredQName name);

    default IAttributeDecl getAttributeDecl(int fingerprint) {
        return null;
    }

    default Configuration getConfiguration() {
        return null;
    }

    default GNodeType makeSchemaElementTest(int fingerprint) throws SchemaException {
        throw new SchemaException("No element declaration found for the required element name");
    }

    default GNodeType makeSchemaAttributeTest(int fingerprint) throws SchemaException {
        throw new SchemaException("No attribute declaration found for the required attribute name");
    }
}

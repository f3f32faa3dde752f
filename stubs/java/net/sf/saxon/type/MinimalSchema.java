// Stand-in for the engine class MinimalSchema: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;

public class MinimalSchema implements Schema {

    @Override
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location) {
        return receiver;
    }

    @Override
    public Receiver getElementValidator(Receiver receiver, ParseOptions options, Location location) {
        return receiver;
    }

    @Override
    public boolean includesTargetNamespace(NamespaceUri targetNamespace) {
        return false;
    }

    @Override
    public SchemaType getSchemaType(StructuredQName name) {
        return null;
    }

    @Override
    public SimpleType validateAttribute(StructuredQName attributeName, UnicodeString stringValue, int validationAction) {
        return null;
    }

    @Override
    public IElementDecl getElementDecl(int fingerprint) {
        return null;
    }

    @Override
    public IElementDecl getElementDecl(StructuredQName name) {
        return null;
    }

    @Override
    public IAttributeDecl getAttributeDecl(StructuredQName name) {
        return null;
    }
}

// Stand-in for the engine class QualifiedNameValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public abstract class QualifiedNameValue extends AtomicValue {

    protected final StructuredQName qName;

    protected QualifiedNameValue(StructuredQName qName) {
        this.qName = qName;
    }

    public String getPrefix() {
        return qName.getPrefix();
    }

    public NamespaceUri getNamespaceURI() {
        return qName.getNamespaceUri();
    }

    public String getLocalName() {
        return qName.getLocalPart();
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    @Override
    public String getStringValue() {
        return qName.getDisplayName();
    }
}

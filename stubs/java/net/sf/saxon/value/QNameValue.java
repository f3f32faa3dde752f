// Stand-in for the engine class QNameValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends QualifiedNameValue {

    /**
     * The typeLabel argument is dropped in this stub, unlike Saxon, which keeps it as the value's
     * type.
     */
    public QNameValue(StructuredQName qName, AtomicType typeLabel) {
        super(qName);
    }

    public QNameValue(String prefix, NamespaceUri uri, String localName) {
        super(new StructuredQName(prefix, uri, localName));
    }

    @Override
    public String getLocalName() {
        return qName.getLocalPart();
    }

    @Override
    public NamespaceUri getNamespaceURI() {
        return qName.getNamespaceUri();
    }

    @Override
    public String getStringValue() {
        return qName.getDisplayName();
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }
}

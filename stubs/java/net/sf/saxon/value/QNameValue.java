// Stand-in for the engine class QNameValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends AtomicValue {

    private final StructuredQName qName;

    public QNameValue(StructuredQName qName, AtomicType typeLabel) {
        this.qName = qName;
    }

    public String getLocalName() {
        return qName.getLocalPart();
    }

    public String getNamespaceURI() {
        return qName.getNamespaceUri().toString();
    }

    @Override
    public String getStringValue() {
        return qName.getDisplayName();
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }
}

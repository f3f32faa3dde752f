// Stand-in for the engine class XdmAtomicValue: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class XdmAtomicValue extends XdmItem {

    XdmAtomicValue(AtomicValue value) {
        super(value);
    }

    public XdmAtomicValue(String value) {
        this(new StringValue(value));
    }

    @Override
    public AtomicValue getUnderlyingValue() {
        return (AtomicValue) super.getUnderlyingValue();
    }

    public QName getPrimitiveTypeName() {
        return new QName("http://www.w3.org/2001/XMLSchema", getUnderlyingValue().getPrimitiveType().getName());
    }

    /**
     * This stub drops the prefix and throws ClassCastException for a value that is not a QName.
     */
    public QName getQNameValue() {
        QNameValue q = (QNameValue) getUnderlyingValue();
        return new QName(q.getNamespaceURI().toString(), q.getLocalName());
    }
}

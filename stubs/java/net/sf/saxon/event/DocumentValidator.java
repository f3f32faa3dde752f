// Stand-in for the engine class DocumentValidator: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class DocumentValidator extends ProxyReceiver {
    private final String errorCode;
    private int level = 0;
    private int elementCount = 0;
    private boolean textFound = false;

    public DocumentValidator(Receiver next, String errorCode) {
        super(next);
        this.errorCode = errorCode;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (level++ == 0) {
            elementCount++;
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        level--;
        super.endElement();
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        if (level == 0 && !chars.toString().trim().isEmpty()) {
            textFound = true;
        }
        super.characters(chars, location, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        // Raises the error only here, after a second top-level element or stray text has already
        // been forwarded; the engine's validator rejects each one as it arrives.
        if (elementCount != 1 || textFound) {
            throw new XPathException("A document being validated must have exactly one element child and no text node children",
                                     errorCode);
        }
        super.endDocument();
    }
}

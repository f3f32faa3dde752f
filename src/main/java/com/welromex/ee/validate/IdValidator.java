package com.welromex.ee.validate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * The IdValidator checks the ID and IDREF constraints of a validated document: no two ID values
 * may be equal, and every IDREF must match an ID somewhere in the document. It looks at the type
 * annotations of attributes and of elements with simple content, so it stands after validation.
 */

public class IdValidator extends ValidatingFilter {

    private final Set<String> ids = new HashSet<>();
    private final Map<String, Location> idrefs = new LinkedHashMap<>();
    private UnicodeBuilder content;       // text of the current element, when its type is an ID or IDREF type
    private SimpleType contentType;
    private Location contentLocation;

    public IdValidator(Receiver next) {
        super(next);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        for (AttributeInfo att : attributes) {
            checkValue(att.getType(), att.getValue(), att.getLocation());
        }
        SimpleType simple = type.isSimpleType() ? (SimpleType) type
                : type.isComplexType() && ((ComplexType) type).isSimpleContent() ? ((ComplexType) type).getSimpleContentType()
                : null;
        content = null;
        if (simple != null && identityKind(simple) != 0) {
            content = new UnicodeBuilder();
            contentType = simple;
            contentLocation = location;
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (content != null) {
            content.accept(chars);
        }
        super.characters(chars, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        if (content != null) {
            checkValue(contentType, content.toString(), contentLocation);
            content = null;
        }
        super.endElement();
    }

    /**
     * At the end of the document, every IDREF must refer to an ID
     */

    @Override
    public void endDocument() throws XPathException {
        for (Map.Entry<String, Location> ref : idrefs.entrySet()) {
            if (!ids.contains(ref.getKey())) {
                ValidationFailure failure = new ValidationFailure("There is no ID/IDREF match for the IDREF value " +
                        Err.wrap(ref.getKey(), Err.VALUE));
                failure.setConstraintReference(1, "cvc-id", "1");
                reportValidationError(failure, false, ref.getValue());
            }
        }
        super.endDocument();
    }

    private static final int ID = 1, IDREF = 2;

    /**
     * Say whether a type is an ID type, an IDREF type (including IDREFS), or neither (0)
     */

    private static int identityKind(SimpleType type) {
        try {
            return type.isIdType() ? ID : type.isIdRefType() ? IDREF : 0;
        } catch (MissingComponentException e) {
            return 0;   // a type that cannot be resolved has already been reported by the validator
        }
    }

    private void checkValue(SimpleType type, String value, Location location) throws XPathException {
        int kind = identityKind(type);
        if (kind == ID) {
            String id = value.trim();
            if (!ids.add(id)) {
                ValidationFailure failure = new ValidationFailure("The ID value " + Err.wrap(id, Err.VALUE) +
                        " appears more than once in the document");
                failure.setConstraintReference(1, "cvc-id", "2");
                failure.setSchemaType(type);
                reportValidationError(failure, false, location);
            }
        } else if (kind == IDREF) {
            for (String ref : value.trim().split("\\s+")) {
                if (!ref.isEmpty()) {
                    idrefs.putIfAbsent(ref, location);
                }
            }
        }
    }
}

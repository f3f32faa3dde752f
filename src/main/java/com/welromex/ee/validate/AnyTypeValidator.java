package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * This class validates the content of an element whose type is xs:anyType. Any attributes and
 * children are allowed; children that have a global declaration are validated against it, as
 * the lax wildcard of xs:anyType requires.
 */

public class AnyTypeValidator extends LaxValidator {

    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    @Override
    public SchemaType getSchemaType() {
        return AnyType.INSTANCE;
    }
}

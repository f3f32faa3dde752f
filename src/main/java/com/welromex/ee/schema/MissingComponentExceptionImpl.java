package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * Exception thrown when a component reference is followed before it has been resolved, that is,
 * when the referenced component is absent from the schema.
 */

public class MissingComponentExceptionImpl extends MissingComponentException {

    /**
     * Create the exception for an unresolved reference
     *
     * @param reference the reference that could not be followed
     */

    public MissingComponentExceptionImpl(ComponentReference reference) {
        super("The " + SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace()) + ' ' +
                (reference.getTargetComponentName() == null ? "" : reference.getTargetComponentName().getDisplayName() + ' ') +
                "is referenced, but is not present in the schema");
    }
}

package com.welromex.ee.schema;

/**
 * A Key represents an xs:key identity constraint: within the scope of the element, the fields must be
 * present and their values unique.
 */

public class Key extends IdentityConstraint {

    /**
     * Get the kind of constraint
     *
     * @return "key"
     */

    @Override
    public String getConstraintCategory() {
        return "key";
    }
}

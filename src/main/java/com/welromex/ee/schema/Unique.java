package com.welromex.ee.schema;

/**
 * A Unique represents an xs:unique identity constraint: within the scope of the element, the values
 * of the fields, where present, must be unique.
 */

public class Unique extends IdentityConstraint {

    /**
     * Get the kind of constraint
     *
     * @return "unique"
     */

    @Override
    public String getConstraintCategory() {
        return "unique";
    }
}

package com.welromex.ee.schema;

/**
 * Represents a length facet: the length of a value must be equal to the value of the facet.
 */

public class LengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "length";
    }

    @Override
    protected boolean testLength(long length) {
        return length == toLong();
    }

    @Override
    protected boolean restricts(long baseValue) {
        return baseValue == toLong();
    }
}

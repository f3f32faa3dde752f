package com.welromex.ee.schema;

/**
 * Represents a minLength facet: the length of a value must be at least the value of the facet.
 */

public class MinLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "minLength";
    }

    @Override
    protected boolean testLength(long length) {
        return length >= toLong();
    }

    @Override
    protected boolean restricts(long baseValue) {
        return toLong() >= baseValue;
    }
}

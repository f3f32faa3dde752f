package com.welromex.ee.schema;

/**
 * Represents a maxLength facet: the length of a value must be at most the value of the facet.
 */

public class MaxLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "maxLength";
    }

    @Override
    protected boolean testLength(long length) {
        return length <= toLong();
    }

    @Override
    protected boolean restricts(long baseValue) {
        return toLong() <= baseValue;
    }
}

package com.welromex.ee.schema;

/**
 * Represents a minInclusive facet: a value is valid only if it is at least the value of the facet.
 */

public class MinInclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minInclusive";
    }

    /**
     * @param result the result of comparing the tested value with the value of the facet
     * @return true if the tested value is at least the value of the facet
     */

    @Override
    protected boolean testComparisonOK(int result) {
        return result >= 0;
    }
}

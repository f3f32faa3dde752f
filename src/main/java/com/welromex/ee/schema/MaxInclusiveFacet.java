package com.welromex.ee.schema;

/**
 * Represents a maxInclusive facet: a value is valid only if it is at most the value of the facet.
 */

public class MaxInclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "maxInclusive";
    }

    /**
     * @param result the result of comparing the tested value with the value of the facet
     * @return true if the tested value is at most the value of the facet
     */

    @Override
    protected boolean testComparisonOK(int result) {
        return result <= 0;
    }
}

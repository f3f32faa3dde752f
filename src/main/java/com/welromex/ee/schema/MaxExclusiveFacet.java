package com.welromex.ee.schema;

/**
 * Represents a maxExclusive facet: a value is valid only if it is less than the value of the facet.
 */

public class MaxExclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "maxExclusive";
    }

    /**
     * @param result the result of comparing the tested value with the value of the facet
     * @return true if the tested value is less than the value of the facet
     */

    @Override
    protected boolean testComparisonOK(int result) {
        return result < 0;
    }
}

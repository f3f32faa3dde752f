package com.welromex.ee.schema;

/**
 * Represents a minExclusive facet: a value is valid only if it is greater than the value of the facet.
 */

public class MinExclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minExclusive";
    }

    /**
     * @param result the result of comparing the tested value with the value of the facet
     * @return true if the tested value is greater than the value of the facet
     */

    @Override
    protected boolean testComparisonOK(int result) {
        return result > 0;
    }
}

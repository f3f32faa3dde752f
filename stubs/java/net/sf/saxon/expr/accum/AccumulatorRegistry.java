// Stand-in for the engine class AccumulatorRegistry: only what this project calls.
package net.sf.saxon.expr.accum;

import java.util.ArrayList;
import java.util.List;

public class AccumulatorRegistry {

    private final List<Accumulator> accumulators = new ArrayList<>();

    public Iterable<Accumulator> getAllAccumulators() {
        return accumulators;
    }
}

// Stand-in for the engine class AccumulatorManager: only what this project calls.
package net.sf.saxon.expr.accum;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.TreeInfo;

public class AccumulatorManager {

    private final Map<TreeInfo, Map<Accumulator, IAccumulatorData>> data = new HashMap<>();

    public void addAccumulatorData(TreeInfo doc, Accumulator acc, IAccumulatorData accData) {
        data.computeIfAbsent(doc, d -> new HashMap<>()).put(acc, accData);
    }
}

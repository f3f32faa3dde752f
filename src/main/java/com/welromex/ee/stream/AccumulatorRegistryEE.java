package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.trans.XPathException;

/**
 * The registry of the accumulators of a stylesheet, for this edition: accumulators can also be
 * evaluated over a streamed document.
 */
public class AccumulatorRegistryEE extends AccumulatorRegistry {

    /**
     * Arrange for accumulators to be evaluated over the document that a WatchManager streams: one
     * watch per accumulator, registered together as a MultiAccumulatorWatch. The XPath context of
     * the WatchManager must be set.
     *
     * @param watchManager the WatchManager
     * @param accumulators the accumulators applicable to the document
     * @throws XPathException if evaluating an accumulator's initial value fails
     */
    public static void registerSelectedAccumulators(WatchManager watchManager, Set<? extends Accumulator> accumulators)
            throws XPathException {
        if (accumulators.isEmpty()) {
            return;
        }
        Map<Accumulator, AccumulatorWatch> map = new HashMap<>();
        for (Accumulator acc : accumulators) {
            AccumulatorWatch watch = new AccumulatorWatch(acc);
            watch.setWatchManager(watchManager);
            watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
            map.put(acc, watch);
        }
        MultiAccumulatorWatch multi = new MultiAccumulatorWatch(map);
        watchManager.addWatch(multi, true);
    }
}

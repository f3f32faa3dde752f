/*
 * Per-search caches for rule matching. It holds one state per precondition and one value per
 * characteristic, sized from the rule chain's optimization data and indexed by their slot numbers.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;

/**
 * A PreconditionMatcher keeps track of preconditions and their fulfillment while searching a rule chain
 * in a particular dynamic context, so that each precondition and characteristic is evaluated at most once
 * per search.
 */
public class PreconditionMatcher extends RuleSearchState {

    private final XPathContext context;
    private int[] preconditionState;
    private Object[] characteristics;

    public PreconditionMatcher(RuleChain chain, XPathContext context) {
        this.context = context;
        // The arrays are created only when the chain carries optimization data.
        if (chain.hasOptimizationData()) {
            ModeEE.RuleChainOptimizationData data = (ModeEE.RuleChainOptimizationData) chain.optimizationData;
            preconditionState = new int[data.preconditions().size()];
            characteristics = new Object[data.characteristics().size()];
        }
    }

    public int getPreconditionState(int slot) {
        return preconditionState[slot];
    }

    public void setPreconditionState(int slot, boolean value) {
        preconditionState[slot] = value ? Precondition.PRECONDITION_TRUE : Precondition.PRECONDITION_FALSE;
    }

    @Override
    public boolean checkPreconditions(Rule rule) throws XPathException {
        // Delegates to the rule, which must be a RuleEE, passing this matcher so that cached
        // states are shared across the rules tested.
        return ((RuleEE)rule).checkPreconditions(this);
    }

    public Object obtainCharacteristic(Characteristic chic) throws XPathException {
        Object val = characteristics[chic.getSlotNumber()];
        // A null slot means not yet evaluated. The value is computed once against the stored
        // context and reused by every later precondition on the same characteristic.
        if (val == null) {
            val = chic.evaluate(context);
            characteristics[chic.getSlotNumber()] = val;
        }
        return val;
    }

}

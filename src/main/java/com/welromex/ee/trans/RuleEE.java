package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * A Rule that additionally carries a list of preconditions, all of which must be
 * satisfied for the rule to apply.
 */
public class RuleEE extends Rule {

    /**
     * All rules share the immutable empty list until their first precondition is added.
     */
    private List<Precondition> preconditions = Collections.emptyList();

    /**
     * Create a blank rule
     */

    public RuleEE() {
    }

    /**
     * Create a rule
     *
     * @param p         the Pattern
     * @param a         the target to be invoked
     * @param rank      index indicating the precedence of the rule
     * @param minImp    the minimum import precedence
     * @param prio      the priority
     * @param seq       the sequence number
     * @param seqSlot   the part number
     */

    public RuleEE(Pattern p, RuleTarget a, int rank, int minImp, double prio, int seq, int seqSlot) {
        super(p, a, rank, minImp, prio, seq, seqSlot);
    }

    /**
     * Make a copy of this rule
     *
     * @param copyChain true if the new Rule is to contain a copy of the RuleChain, false if it is to
     *                  link to the original RuleChain
     * @return a new rule with identical properties, duplicating an existing rule
     */

    @Override
    public Rule copy(boolean copyChain) {
        RuleEE r2 = new RuleEE();
        r2.copyFrom(this, copyChain);
        return r2;
    }

    /**
     * Get the preconditions for this rule
     *
     * @return the list of preconditions, possibly empty
     */

    public List<Precondition> getPreconditions() {
        // Returns the live list, or the shared empty list when no precondition has been added.
        return this.preconditions;
    }

    public void addPrecondition(Precondition condition) {
        // The immutable empty list is replaced on the first add, since adding to it would fail.
        if (preconditions.isEmpty()) {
            preconditions = new ArrayList<>();
        }
        preconditions.add(condition);
    }

    public boolean checkPreconditions(PreconditionMatcher state) throws XPathException {
        // The check stops at the first unsatisfied precondition, so the list order decides which
        // tests run. An empty list always passes.
        for (Precondition condition : preconditions) {
            if (!condition.isSatisfied(state)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void exportOtherProperties(ExpressionPresenter out) throws XPathException {
        // preconditions are not exported
    }




}

package com.welromex.ee.schema.fsa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A state of the nondeterministic machine built from a content model. In addition to the
 * transitions labelled with element declarations and wildcards, such a state may have lambda
 * (epsilon) transitions, which move to another state without consuming an element.
 */

public class NonDeterminizedState extends AutomatonState {

    private List<NonDeterminizedState> lambdaTransitions;

    /**
     * Create a state and add it to a machine
     *
     * @param machine the machine to which the state belongs
     */

    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
     * Add a transition to another state that consumes no element
     *
     * @param target the state reached
     */

    public void addLambdaTransition(NonDeterminizedState target) {
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList<>(4);
        }
        lambdaTransitions.add(target);
    }

    /**
     * Get the transitions that consume no element
     *
     * @return the states reachable by a single lambda transition
     */

    public List<NonDeterminizedState> getLambdaTransitions() {
        return lambdaTransitions == null ? Collections.emptyList() : lambdaTransitions;
    }

    @Override
    public void displayLambdaTransitions() {
        for (NonDeterminizedState target : getLambdaTransitions()) {
            System.err.println("    lambda -> " + target.getStateNumber());
        }
    }
}

package com.welromex.ee.schema.fsa;

/**
 * A state of a deterministic finite state machine: at most one transition leaves it for any element
 * name. The machines used for validation consist of such states; they are obtained from the
 * nondeterministic machine built from the content model, or read back from an exported schema.
 */

public class DeterminizedState extends AutomatonState {

    /**
     * Create a state and add it to a machine
     *
     * @param machine the machine to which the state belongs
     */

    public DeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }
}

package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * When a particle contains "counted" terms, that is, it has maxOccurs != 1 or minOccurs != 1,
 * we use a state object to track the progress through the counted items. This class object
 * implements this concept as a wrapper for an AutomatonState, with the addition tracking
 * the current count (ie. the number of times
 * the automaton has cycled back to this state since it was last in the initial state).
 */
public class CountingState implements State {

    /**
     * Both fields are final: each step creates a new CountingState, so states can be compared with
     * equals and hashCode.
     */
    private final AutomatonState automatonState;
    private final int counter;

    public CountingState(AutomatonState as, int startFrom) {
        automatonState = as;
        counter = startFrom;
    }

    /**
     * If in case of a repeating particle (maxOccurs > 1), after the
     * element is parsed this code is run. It counts the number of sequential
     * occurrences of the element and returns the proper edge to follow.
     */
    public State incrementCounter() throws ValidationException {
        int max = automatonState.getMaxOccurs();
        // Example with max=3: at counter 2 the next occurrence is the third, so the onMax edge is
        // taken if present, otherwise the count moves to 3. At counter 3 another occurrence fails
        // with "found 4".
        if (max != Particle.UNBOUNDED && counter + 1 == max) {
            // if we are counting the maximum possible number of repetitions,
            // see if there is a special exit Edge for when the counter is reached.
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                // move to another state and reset counter
                return maxTransition.getTargetState();
            }
        } else if (max != Particle.UNBOUNDED && counter == max) {
            ValidationFailure failure = new ValidationFailure(
                    "Too many occurrences of repeating element: found " + (counter + 1) + " occurrences but maxOccurs is " + max);
            failure.setConstraintReference(1, "cvc-particle", "2.2");
            throw failure.makeException();
        }
        // The counter is not changed in place; the caller receives a new state.
        return new CountingState(automatonState, counter + 1);
    }

    /**
     * If the automaton reaches the end of the input without terminating because the
     * termination condition is met, check to see whether we have seen enough elements
     * to satisfy minOccurs. If not, throw an exception.
     */

    public void testMinimumReached() throws ValidationException {
        int min = automatonState.getMinOccurs();
        // The counter holds the number of occurrences already seen, e.g. min=2 with counter 1
        // fails with "found 1".
        if (counter < min) {
            ValidationFailure failure = new ValidationFailure(
                    "Too few occurrences of repeating element: found " + counter + " occurrences but minOccurs is " + min);
            failure.setConstraintReference(1, "cvc-particle", "2.1");
            throw failure.makeException();
        }
    }

    @Override
    public Edge getTransition(int token, UserComplexType type, PreparedSchema schema) {
        return automatonState.getTransition(token, type, schema);
    }

    /**
     * Determine whether this is a final state; that is, whether it is acceptable as a point
     * where the automaton can stop processing
     *
     * @return true if this is a valid point at which to stop; otherwise false
     */

    @Override
    public boolean isFinalState() {
        // This replaces the underlying min < 1 test with a test on the actual count.
        return automatonState.isConditionallyFinalState() && counter >= automatonState.getMinOccurs();
    }

    /**
     * Get the underlying AutomatonState
     * @return the underlying AutomatonState
     */

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    @Override
    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    @Override
    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Below min, only wildcard edges looping back to this state are kept. At or above a
        // bounded max, only exits are kept. Otherwise everything is allowed.
        if (counter < automatonState.getMinOccurs()) {
            // there are still required elements to be matched, so any exit transitions are excluded
            int keep = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() == automatonState) {
                    keep++;
                }
            }
            // When nothing would be filtered out, the underlying array itself is returned, not a
            // copy.
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() == automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        } else if (automatonState.getMaxOccurs() != Particle.UNBOUNDED && counter >= automatonState.getMaxOccurs()) {
            // there are no more iterations of the group, so exclude transitions within the group
            int keep = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    keep++;
                }
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        } else {
            // a transition leaving the group is OK, as are transitions referencing the group
            return baseEdges;
        }
    }


    @Override
    public Iterable<Edge> getEdges() {
        Iterable<Edge> baseEdges = automatonState.getEdges();

        List<Edge> newEdges = new ArrayList<>();
        for (Edge baseEdge : baseEdges) {
            // Self-loop edges are listed when max is unbounded or not yet reached.
            if (baseEdge.getTargetState() == automatonState) {
                // don't return transitions back to this state if they would violate maxOccurs
                if (automatonState.getMaxOccurs() == Particle.UNBOUNDED
                        || counter < automatonState.getMaxOccurs()) {
                    newEdges.add(baseEdge);
                }
            } else {
                // Exit edges are listed only once the minimum count has been reached.
                if (counter >= automatonState.getMinOccurs()) {
                    newEdges.add(baseEdge);
                }
                // otherwise, we don't want to report that this is an acceptable exit transition
            }
        }
        return newEdges;
    }

    @Override
    public boolean equals(Object obj) {
        // Two states are equal when they share the same underlying state object and the same
        // counter; hashCode uses the same two values.
        return obj instanceof CountingState &&
                ((CountingState) obj).automatonState == automatonState &&
                ((CountingState) obj).counter == counter;
    }

    @Override
    public int hashCode() {
        return automatonState.hashCode() ^ counter;
    }


}

package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationException;

/**
 * An Edge is a transition of the finite state machine. It is labelled with a term (an element
 * declaration or a wildcard) and leads to a target state; it also records the particle of the
 * content model from which it was derived, which is used in error messages. A single Edge is
 * itself iterable, so that a state with one transition can hold it without a list.
 */

public class Edge implements Iterable<Edge> {

    private Term term;
    private Particle particle;
    private AutomatonState targetState;

    /**
     * Get the term that labels this transition
     *
     * @return an ElementDecl, a Wildcard, or the MaxOccursTerm
     */

    public Term getTerm() {
        return term;
    }

    /**
     * Set the term that labels this transition
     *
     * @param term an ElementDecl, a Wildcard, or the MaxOccursTerm
     */

    public void setTerm(Term term) {
        this.term = term;
    }

    /**
     * Get the particle of the content model from which this transition was derived
     *
     * @return the particle, or null if not known (for example when the machine was loaded
     * from an exported schema)
     */

    public Particle getParticle() {
        return particle;
    }

    /**
     * Set the particle of the content model from which this transition was derived
     *
     * @param particle the particle
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Get the state reached by this transition
     *
     * @return the target state
     */

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * Set the state reached by this transition
     *
     * @param targetState the target state
     */

    public void setTargetState(AutomatonState targetState) {
        this.targetState = targetState;
    }

    /**
     * Follow this transition from a given state. Occurrence counts are maintained here: a
     * transition that loops back to a counted state increments its counter, one that leaves it
     * requires the minimum count to have been reached, and one that enters a counted state
     * starts a new counter at one.
     *
     * @param from the current state
     * @return the new state
     * @throws ValidationException if an occurrence limit of a counted state is violated
     */

    public State makeTransition(State from) throws ValidationException {
        if (from instanceof CountingState) {
            CountingState counting = (CountingState) from;
            if (targetState == counting.getUnderlyingState()) {
                return counting.incrementCounter();
            }
            counting.testMinimumReached();
        }
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 1);
        }
        return targetState;
    }

    /**
     * Output this transition as an edge element of the exported schema component model
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("edge");
        serializer.emitAttribute("term", serializer.getId((SchemaComponent) term, false));
        serializer.emitAttribute("to", "" + targetState.getStateNumber());
        serializer.endElement();
    }

    @Override
    public Iterator<Edge> iterator() {
        return Collections.singletonList(this).iterator();
    }

    @Override
    public String toString() {
        return term + " -> " + targetState.getStateNumber();
    }

    /**
     * The term of the transition taken from a counted state when its maximum count is reached
     * (the "afterMax" transition of an exported machine).
     */

    public static final class MaxOccursTerm implements Term {

        private static final MaxOccursTerm INSTANCE = new MaxOccursTerm();

        private MaxOccursTerm() {
        }

        /**
         * Get the singular instance of this class
         *
         * @return the term used for all afterMax transitions
         */

        public static MaxOccursTerm getInstance() {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return "onMax";
        }
    }
}

package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.UserComplexType;

/**
 * A state of the finite state machine that validates the sequence of child elements of an element
 * against its content model. A state is either a plain {@link AutomatonState}, a {@link CountingState}
 * that wraps one together with an occurrence counter, or the {@link SuffixState} reached once a
 * suffix open content wildcard has matched.
 */

public interface State {

    /**
     * Get the transition to be taken when an element with a given name is encountered
     *
     * @param token  the fingerprint of the element name
     * @param type   the complex type whose content is being validated
     * @param schema the schema used to resolve wildcard matches
     * @return the edge to be followed, or null if the element is not allowed in this state
     */

    Edge getTransition(int token, UserComplexType type, PreparedSchema schema);

    /**
     * Ask whether the content may end in this state
     *
     * @return true if this is an accepting state
     */

    boolean isFinalState();

    /**
     * List the elements that may appear next, for use in error messages
     *
     * @return a description of the allowed elements
     */

    CharSequence listAllowedElements();

    /**
     * Get the transitions whose terms are wildcards
     *
     * @return the wildcard edges; an empty array if there are none
     */

    Edge[] getWildcardEdges();

    /**
     * Get all the transitions leaving this state
     *
     * @return the edges leaving this state
     */

    Iterable<Edge> getEdges();
}

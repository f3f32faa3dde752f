package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.UserComplexType;

import java.util.Collections;

/**
 * The state entered when an element has matched a suffix open content wildcard after the content
 * model was complete. From here on, only further elements matching the open content wildcard are
 * allowed, and the content may end at any point.
 */

public final class SuffixState implements State {

    private static final SuffixState INSTANCE = new SuffixState();

    private SuffixState() {
    }

    /**
     * Get the singular instance of this class
     *
     * @return the suffix state
     */

    public static SuffixState getInstance() {
        return INSTANCE;
    }

    @Override
    public Edge getTransition(int token, UserComplexType type, PreparedSchema schema) {
        return null;
    }

    @Override
    public boolean isFinalState() {
        return true;
    }

    @Override
    public CharSequence listAllowedElements() {
        return "Only elements matching the open content wildcard are allowed at this position";
    }

    @Override
    public Edge[] getWildcardEdges() {
        return AutomatonState.EMPTY_EDGE_ARRAY;
    }

    @Override
    public Iterable<Edge> getEdges() {
        return Collections.emptyList();
    }
}

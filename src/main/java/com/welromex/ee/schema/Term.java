package com.welromex.ee.schema;

/**
 * A Term is what a particle of a content model contains: an element declaration, a wildcard, or a
 * model group. The transitions of the finite state machine built from a content model are labelled
 * with terms.
 */

public interface Term {
}

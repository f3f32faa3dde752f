package com.welromex.ee.stream;

/**
 * The posture of an expression in streamability analysis: how the nodes that the expression
 * returns relate to the streamed input.
 */
public enum Posture {
    /**
     * The result holds no streamed nodes.
     */
    GROUNDED,
    /**
     * The result holds streamed nodes that are ancestors (or attributes of ancestors) of the
     * current node.
     */
    CLIMBING,
    /**
     * The result holds streamed nodes in document order, none of which contains another.
     */
    STRIDING,
    /**
     * The result holds streamed nodes in document order, which may be nested.
     */
    CRAWLING,
    /**
     * The result holds streamed nodes in no predictable relation to the current node: not
     * streamable.
     */
    ROAMING,
    /**
     * No posture has been established.
     */
    UNKNOWN
}

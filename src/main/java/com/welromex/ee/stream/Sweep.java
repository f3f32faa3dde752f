package com.welromex.ee.stream;

/**
 * The sweep of an expression in streamability analysis: how far evaluating it moves through the
 * streamed input. The constants are declared from the narrowest to the widest.
 */
public enum Sweep {
    /**
     * Evaluation does not move the stream.
     */
    MOTIONLESS,
    /**
     * Evaluation reads the subtree of the current node, once.
     */
    CONSUMING,
    /**
     * Evaluation may need any part of the input: not streamable.
     */
    FREE_RANGING
}

package com.welromex.ee.update;

/**
 * Enumeration class giving possible positions for respect to the target node of an "insert" operation
 */

public enum InsertPosition {
    BEFORE,
    AFTER,
    FIRST,
    LAST,
    /**
     * Places nodes like LAST, but InsertAction applies INTO in phase 1 and the other positions in
     * phase 2.
     */
    INTO
}

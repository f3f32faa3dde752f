package com.welromex.expr;

/**
 * The kind of value changed by a deep update expression: "update map ..." or "update array ..."
 */
public enum UpdateTarget {
    MAP,
    ARRAY
}

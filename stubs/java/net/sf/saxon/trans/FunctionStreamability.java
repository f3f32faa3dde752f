// Stand-in for the engine class FunctionStreamability: only what this project calls.
package net.sf.saxon.trans;

public enum FunctionStreamability {
    UNCLASSIFIED,
    ABSORBING,
    INSPECTION,
    FILTER,
    SHALLOW_DESCENT,
    DEEP_DESCENT,
    ASCENT
}

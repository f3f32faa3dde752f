// Stand-in for the engine class ComplexVariety: only what this project calls.
package net.sf.saxon.type;

public enum ComplexVariety {
    EMPTY, SIMPLE, ELEMENT_ONLY, MIXED
}
